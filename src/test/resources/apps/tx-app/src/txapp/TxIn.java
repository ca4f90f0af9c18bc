/*
 * Input and output of TxService: an id held as text and a mode string, which the service
 * overwrites with its result before returning the same object.
 */
package txapp;

import java.io.Serializable;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

public class TxIn implements IOmmObject, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must hold digits, because TxService reads it with Integer.parseInt; other text throws
	 * NumberFormatException.
	 */
	@BxmOmm_Field(description = "id", align = "left", length = 10)
	private String id;

	@BxmOmm_Field(description = "mode", align = "left", length = 60)
	private String mode;

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public String getMode() { return mode; }

	public void setMode(String mode) { this.mode = mode; }

	public void set(String key, Object value) {
		// An unknown key throws IllegalArgumentException, and both values must be Strings.
		if ("id".equals(key)) id = (String) value; else if ("mode".equals(key)) mode = (String) value; else throw new IllegalArgumentException(key);
	}

	public Object get(String key) {
		if ("id".equals(key)) return id; else if ("mode".equals(key)) return mode; else throw new IllegalArgumentException(key);
	}
}
