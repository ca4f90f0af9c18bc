/*
 * Contract for a store of field-type descriptors grouped by class name and keyed by field name. It
 * offers whole-map and single-field reads and writes, and a way to attach further stores.
 */
package bxm.request.support;

import java.util.Map;
import java.util.Set;

public interface IOmmFieldProperties {

	void addReferenceIOmmFieldProperties(IOmmFieldProperties properties);

	void setFieldDescriptors(String className, Map<String, IOmmFieldType> descriptors);

	boolean hasFieldDescriptors(String className);

	Map<String, IOmmFieldType> getFieldDescriptors(String className);

	void setFieldDescriptor(String className, String name, IOmmFieldType typeDescriptor);

	IOmmFieldType getFieldDescriptor(String className, String name);

	Set<String> getFieldNames(String className);

}
