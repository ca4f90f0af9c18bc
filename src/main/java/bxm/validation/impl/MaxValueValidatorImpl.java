/*
 * Passes a Number no greater than params[0], compared by BigDecimalValidator.maxValue; the limit
 * itself passes, and non-numbers fail.
 */
package bxm.validation.impl;

import bxm.validation.IBxmOmmValidator;

import org.apache.commons.validator.routines.BigDecimalValidator;

/**
 * to validate a max limit
 * 
 */
public class MaxValueValidatorImpl implements IBxmOmmValidator{
	
	@Override
	public boolean validate(Object value,Object[] params) {
		boolean result = false;
		if(value instanceof Number){
			// Example: 10 with params {10} passes, and 11 fails.
			result = BigDecimalValidator.getInstance().maxValue((Number)value, (Number)params[0]);
		}
		return result;
	}
}
