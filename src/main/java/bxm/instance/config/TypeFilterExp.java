/*
 * Defines the rule and match-type choices for type filters, each constant pairing an integer code
 * from ITypeFilter with its lowercase name. TypeFilterConfigurer selects constants by upper-casing
 * configured strings, so each lowercase name is the constant name in lower case.
 */
package bxm.instance.config;

import bxm.instance.support.ITypeFilter;

public class TypeFilterExp {

	/**
	 * Whether a type matching the filter is included or excluded.
	 */
	public static enum Rule {
        INCLUDE(ITypeFilter.RULE_INCLUDE, "include"),
        EXCLUDE(ITypeFilter.RULE_EXCLUDE, "exclude");
		
		private final int rule;
        private final String ruleName;
        private Rule(int rule, String ruleName){
        	this.rule = rule;
        	this.ruleName = ruleName;
        }
        
        public int rule() {
            return rule;
        }
        
        public String ruleName() {
            return ruleName;
        }
	}
	
	/**
	 * How a filter expression is matched against a type: by annotation, assignability, AspectJ
	 * pattern, regular expression or Ant-style pattern.
	 */
	public static enum Type {
        ANNOTATION(ITypeFilter.TYPE_ANNOTATION, "annotation"), 
		ASSIGNABLE(ITypeFilter.TYPE_ASSIGNABLE, "assignable"), 
		ASPECTJ(ITypeFilter.TYPE_ASPECTJ, "aspectj"), 
		REGEX(ITypeFilter.TYPE_REGEX, "regex"), 
		ANT(ITypeFilter.TYPE_ANT, "ant");

        private int type;
        private String typeName;

        private Type(int type, String typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public int type(){
            return type;
        }

        public String typeName(){
            return typeName;
        }
	}
}
