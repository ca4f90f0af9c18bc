/*
 * Message object with one text field, used as both the input and the output of MainService.beans.
 */
package loader.main;

import java.io.Serializable;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

public class Msg implements IOmmObject, Serializable {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(description = "text", align = "left", length = 40)
	private String text;

	public String getText() { return text; }

	public void setText(String text) { this.text = text; }

	/**
	 * The key is ignored, so set and get always write or read text whatever key is given; a value
	 * that is not a String throws ClassCastException.
	 */
	public void set(String key, Object value) { text = (String) value; }

	public Object get(String key) { return text; }
}
