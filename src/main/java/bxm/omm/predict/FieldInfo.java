package bxm.omm.predict;

import java.util.List;
import java.util.Map;

/**
 * Implemented by message objects that list their own fields, so values can be mapped by name
 * from one message object to another.
 */
public interface FieldInfo {

	/**
	 * @return the field names, in declaration order
	 */
	List<String> getFieldNames();

	/**
	 * @return field name to current value
	 */
	Map<String, Object> getFieldValues();
}
