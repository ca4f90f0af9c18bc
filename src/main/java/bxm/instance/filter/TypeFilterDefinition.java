/*
 * Mutable holder for one filter setting read through ITypeFilter: the rule, type and expression
 * that InstrumentableTypeFilter turns into a concrete filter.
 */
package bxm.instance.filter;

import bxm.instance.config.TypeFilterExp;
import bxm.instance.support.ITypeFilter;

public class TypeFilterDefinition implements ITypeFilter {

	/**
	 * INCLUDE or EXCLUDE decides which of InstrumentableTypeFilter's two lists the built filter
	 * joins; any other value drops it.
	 */
	private TypeFilterExp.Rule rule;

	private TypeFilterExp.Type type;

	/**
	 * Read according to the type: a class name to load, an AspectJ expression or a regex.
	 */
	private String expression;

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

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[TypeFilterDefinition:");
		buffer.append(" rule: ");
		buffer.append(rule);
		buffer.append(" type: ");
		buffer.append(type);
		buffer.append(" expression: ");
		buffer.append(expression);
		buffer.append("]");
		return buffer.toString();
	}
	
}
