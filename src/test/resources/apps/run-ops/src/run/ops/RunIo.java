/*
 * Message object of run.ops, holding a text and an optional number of milliseconds.
 * OpsService.echo sleeps for millis when it is set, and RunDeferred reuses millis to carry a
 * journal row id.
 */
package run.ops;

import java.io.Serializable;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

/** Input and output of every operation: a text and a number of milliseconds. */
public class RunIo implements IOmmObject, Serializable {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(description = "text", length = 40)
	private String text;

	@BxmOmm_Field(description = "millis", length = 10)
	private Integer millis;

	/**
	 * Leaves both fields null.
	 */
	public RunIo() {
	}

	/**
	 * millis stays null, which echo treats as no delay.
	 */
	public RunIo(String text) {
		this.text = text;
	}

	public String getText() { return text; }

	/**
	 * Null when unset; OpsService.late unboxes it, so calling late without millis throws
	 * NullPointerException.
	 */
	public Integer getMillis() { return millis; }

	public void setMillis(Integer millis) { this.millis = millis; }

	/**
	 * An unknown key throws IllegalArgumentException; millis must be given as an Integer and text
	 * as a String.
	 */
	public void set(String key, Object value) {
		if ("text".equals(key)) text = (String) value;
		else if ("millis".equals(key)) millis = (Integer) value;
		else throw new IllegalArgumentException(key);
	}

	public Object get(String key) {
		if ("text".equals(key)) return text;
		if ("millis".equals(key)) return millis;
		throw new IllegalArgumentException(key);
	}
}
