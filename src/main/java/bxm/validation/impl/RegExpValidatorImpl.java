/*
 * Passes a String only when the whole of it matches the pattern in params[0], through
 * GenericValidator.matchRegexp; other types fail.
 */
package bxm.validation.impl;

import bxm.validation.IBxmOmmValidator;

import org.apache.commons.validator.GenericValidator;

/**
 * 
 * @see org.apache.commons.validator.GenericValidator#matchRegexp(String value,String regexp)
 * 
 */
public class RegExpValidatorImpl implements IBxmOmmValidator{
	
	@Override
	public boolean validate(Object value,Object[] params) {
		boolean result = false;
		if(value instanceof String){
			String valueStr = (String) value;
			// Example: "ab12" against [a-z]+\d+ passes, while "ab12x" fails because a partial
			// match is not enough.
			result = GenericValidator.matchRegexp(valueStr,(String)params[0]);
		}
		return result;
	}
}
