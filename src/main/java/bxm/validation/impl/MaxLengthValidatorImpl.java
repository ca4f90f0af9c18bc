/*
 * Passes a String or Character whose length is at most the Integer in params[0]; a Character
 * counts as a one-character string, and null or other types fail.
 */
package bxm.validation.impl;

import bxm.validation.IBxmOmmValidator;

import org.apache.commons.validator.GenericValidator;

/**
 * 
 * @see org.apache.commons.validator.GenericValidator#maxLength(String value,int max)
 * 
 */
public class MaxLengthValidatorImpl implements IBxmOmmValidator{
	
	@Override
	public boolean validate(Object value,Object[] params) {
		boolean result = false;
		if(value instanceof Character){
			// Example: 'x' with params {0} fails, since its length 1 exceeds 0.
			result = GenericValidator.maxLength(String.valueOf(value), (Integer)params[0]);
		} 
		else if(value instanceof String){
			String valueStr = (String) value;
			result = GenericValidator.maxLength(valueStr, (Integer)params[0]);
		}
		return result;
	}
}
