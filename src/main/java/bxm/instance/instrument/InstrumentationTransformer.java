/*
 * Mutable configuration bean for one transformer: its class name, an order value and the type
 * filter settings that select the classes it applies to.
 */
package bxm.instance.instrument;

import bxm.instance.support.ITypeFilter;

import java.util.LinkedList;
import java.util.List;

public class InstrumentationTransformer implements Transformer {

	/**
	 * Starts as an empty list so addTypeFilter works without a setter call; setTypeFileter
	 * replaces the list, and later additions go into the list passed in.
	 */
	private List<ITypeFilter> typeFilters = new LinkedList<ITypeFilter>();

	private int order;

	private String className;

	@Override
	public List<ITypeFilter> getTypeFilters() {
		return typeFilters;
	}

	public void setTypeFileter(List<ITypeFilter> filters) {
		this.typeFilters = filters;
	}

	public void addTypeFilter(ITypeFilter filter) {
		typeFilters.add(filter);
	}

	@Override
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[InstrumentationTransformer:");
		buffer.append(" typeFilters: ");
		buffer.append(typeFilters);
		buffer.append(" order: ");
		buffer.append(order);
		buffer.append(" className: ");
		buffer.append(className);
		buffer.append("]");
		return buffer.toString();
	}

}
