/*
 * Element of Order's item list: a name and a quantity, readable and writable both through getters
 * and setters and by key.
 */
package omm.app;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

public class Item implements IOmmObject {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(length = 6, validationRule = "maxLen[4]")
	private String name;

	@BxmOmm_Field(length = 3)
	private Integer qty;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	/**
	 * OrderService unboxes this with intValue, so an item with a null quantity makes pricing throw
	 * NullPointerException.
	 */
	public Integer getQty() { return qty; }
	public void setQty(Integer qty) { this.qty = qty; }

	/**
	 * An unknown key throws IllegalArgumentException, and qty must be given as an Integer, so
	 * another number type fails the cast.
	 */
	public void set(String key, Object value) {
		if ("name".equals(key)) name = (String) value;
		else if ("qty".equals(key)) qty = (Integer) value;
		else throw new IllegalArgumentException(key);
	}

	public Object get(String key) {
		if ("name".equals(key)) return name;
		if ("qty".equals(key)) return qty;
		throw new IllegalArgumentException(key);
	}
}
