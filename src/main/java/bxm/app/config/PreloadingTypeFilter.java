/*
 * Holds one class-preloading filter as a settable rule, expression type and pattern, exposed
 * read-only through ITypeFilter. PreloadingConfigurer creates one per include or exclude entry.
 */
package bxm.app.config;

import bxm.instance.config.TypeFilterExp;
import bxm.instance.support.ITypeFilter;

public class PreloadingTypeFilter implements ITypeFilter{
	
	private TypeFilterExp.Rule rule ;
	
	private TypeFilterExp.Type type ;
	
	private String expression ;


	/* (non-Javadoc)
	 * @see bxm.instance.support.ITypeFilter#getRule()
	 */
	@Override
	public TypeFilterExp.Rule getRule() {
		return rule;
	}

	public void setRule(TypeFilterExp.Rule rule) {
		this.rule = rule;
	}

	@Override
	public TypeFilterExp.Type getType() {
		return type;
	}

	public void setType(TypeFilterExp.Type type) {
		this.type = type;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

}
