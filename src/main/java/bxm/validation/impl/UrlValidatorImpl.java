/*
 * Passes a value only when it is a String that GenericValidator.isUrl accepts; params is ignored,
 * and null or any other type fails.
 */
package bxm.validation.impl;

import bxm.validation.IBxmOmmValidator;

import org.apache.commons.validator.GenericValidator;

/**
 * 
 * to validate a url
 * 
 */
public class UrlValidatorImpl implements IBxmOmmValidator{
	
	@Override
	public boolean validate(Object value,Object[] params) {
		boolean result = false;
		if(value instanceof String){
			String valueStr = (String) value;
			result = GenericValidator.isUrl(valueStr);
		}
		return result;
	}
}
