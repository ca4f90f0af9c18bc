/*
 * Exposes key and val three ways: bean accessors, IOmmObject get and set by name, and FieldInfo's
 * name list and value map. set throws on an unknown name but get returns null, and getFieldValues
 * builds a fresh map on each call, keeping null values.
 */
package linkapp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.predict.FieldInfo;
import bxm.omm.root.IOmmObject;

/** Input and output of every step: a key and a value. */
public class LinkMsg implements IOmmObject, FieldInfo {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(description = "key", length = 20)
	private String key;

	@BxmOmm_Field(description = "val", length = 20)
	private String val;

	public String getKey() { return key; }

	public void setKey(String key) { this.key = key; }

	public String getVal() { return val; }

	public void setVal(String val) { this.val = val; }

	public void set(String name, Object value) {
		if ("key".equals(name)) key = (String) value;
		else if ("val".equals(name)) val = (String) value;
		else throw new IllegalArgumentException(name);
	}

	public Object get(String name) {
		// An unknown name gives null; in LinkCheck, String.valueOf turns a null val into "null".
		return "key".equals(name) ? key : "val".equals(name) ? val : null;
	}

	public List<String> getFieldNames() {
		return Arrays.asList("key", "val");
	}

	public Map<String, Object> getFieldValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("key", key);
		values.put("val", val);
		return values;
	}
}
