/*
 * Order holds four kinds of field: a string, a BigDecimal, a nested Address and a list of Item
 * whose count is kept in a separate field. Every field can be reached both through getters and
 * setters and through string keys. OrderService reads an Order and builds a new one that shares
 * the input's address and item list.
 */
package omm.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

/** Input and output of OrderService: text, a decimal number, a nested object and a counted list. */
public class Order implements IOmmObject {

	private static final long serialVersionUID = 1L;

	@BxmOmm_Field(length = 12, align = "left", validationRule = "notNull;maxLen[8]")
	private String customer;

	@BxmOmm_Field(length = 10, decimal = 2, validationRule = "minValue[0]")
	private BigDecimal amount;

	@BxmOmm_Field
	private Address address;

	/**
	 * setItems and set don't change this count, so whoever fills items has to keep itemCnt in step
	 * with the list size.
	 */
	@BxmOmm_Field(length = 2)
	private Integer itemCnt;

	/**
	 * Starts as an empty list, so looping over getItems on a new Order runs zero times; setItems
	 * or set can replace it, null included.
	 */
	@BxmOmm_Field(arrayReference = "itemCnt")
	private List<Item> items = new ArrayList<Item>();

	public String getCustomer() { return customer; }
	public void setCustomer(String customer) { this.customer = customer; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = amount; }
	public Address getAddress() { return address; }
	public void setAddress(Address address) { this.address = address; }
	public Integer getItemCnt() { return itemCnt; }
	public void setItemCnt(Integer itemCnt) { this.itemCnt = itemCnt; }
	public List<Item> getItems() { return items; }
	public void setItems(List<Item> items) { this.items = items; }

	/**
	 * The list cast is unchecked, so a list holding other element types is stored without error
	 * and fails only when an element is read as an Item.
	 */
	@SuppressWarnings("unchecked")
	public void set(String key, Object value) {
		// Each key maps to exactly one field; an unknown key throws IllegalArgumentException, and
		// a value of the wrong type throws ClassCastException.
		if ("customer".equals(key)) customer = (String) value;
		else if ("amount".equals(key)) amount = (BigDecimal) value;
		else if ("address".equals(key)) address = (Address) value;
		else if ("itemCnt".equals(key)) itemCnt = (Integer) value;
		else if ("items".equals(key)) items = (List<Item>) value;
		else throw new IllegalArgumentException(key);
	}

	public Object get(String key) {
		if ("customer".equals(key)) return customer;
		if ("amount".equals(key)) return amount;
		// Returns the stored reference, so any change made to the returned Address or list shows
		// up in this Order.
		if ("address".equals(key)) return address;
		if ("itemCnt".equals(key)) return itemCnt;
		if ("items".equals(key)) return items;
		throw new IllegalArgumentException(key);
	}
}
