/*
 * Nested message object with a single city field, embedded in Order as its address.
 */
package omm.app;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

public class Address implements IOmmObject {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(length = 8, validationRule = "notNull")
	private String city;

	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }

	public void set(String key, Object value) {
		// Only the key city is accepted; any other key, null included, throws
		// IllegalArgumentException carrying that key.
		if (!"city".equals(key)) throw new IllegalArgumentException(key);
		city = (String) value;
	}

	public Object get(String key) {
		if (!"city".equals(key)) throw new IllegalArgumentException(key);
		return city;
	}
}
