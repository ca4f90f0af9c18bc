/*
 * Configuration of one transformer: class name, order and type filters.
 */
package bxm.instance.instrument;

import bxm.instance.support.ITypeFilter;

import java.util.List;

public interface Transformer {

	List<ITypeFilter> getTypeFilters();

	int getOrder();

	String getClassName();

}
