/*
 * Single-field jms-app message; get and set by key accept only "name" and throw
 * IllegalArgumentException for any other key.
 */
package jmsapp;

import java.io.Serializable;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

public class Text implements IOmmObject, Serializable {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(description = "name", align = "left", length = 30)
	private String name;

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public void set(String key, Object value) {
		if (!"name".equals(key)) throw new IllegalArgumentException(key);
		name = (String) value;
	}

	public Object get(String key) {
		if (!"name".equals(key)) throw new IllegalArgumentException(key);
		return name;
	}
}
