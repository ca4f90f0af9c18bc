package bxm.instance.config;

/**
 * The Rule and Type constants are looked up by upper-cased config strings in TypeFilterConfigurer.
 * Renaming a constant therefore breaks configurations that use the old name.
 */
public class TypeFilterExp {

	public static enum Rule {
        INCLUDE(204, "include"),
        EXCLUDE(205, "exclude");
		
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
	
	public static enum Type {
        ANNOTATION(250, "annotation"), 
		ASSIGNABLE(251, "assignable"), 
		ASPECTJ(252, "aspectj"), 
		REGEX(253, "regex"), 
		ANT(254, "ant");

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
