/*
 * Holds the single greeting field that the hello operations return. It can be reached through bean
 * accessors or through the keyed set and get, and the field annotation gives it a left-aligned
 * width of 40.
 */
package example.hello;

import java.io.Serializable;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

public class HelloOut implements IOmmObject, Serializable {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(description = "greeting", align = "left", length = 40)
	private String greeting;

	public String getGreeting() { return greeting; }

	public void setGreeting(String greeting) { this.greeting = greeting; }

	public void set(String key, Object value) {
		if (!"greeting".equals(key)) throw new IllegalArgumentException(key);
		greeting = (String) value;
	}

	public Object get(String key) {
		// Any key other than greeting throws IllegalArgumentException, with the key as the
		// message.
		if (!"greeting".equals(key)) throw new IllegalArgumentException(key);
		return greeting;
	}
}
