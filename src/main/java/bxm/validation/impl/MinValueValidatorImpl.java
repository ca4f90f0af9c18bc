/*
 * Passes a Number no smaller than params[0], compared by BigDecimalValidator.minValue; the limit
 * itself passes, and non-numbers fail.
 */
package bxm.validation.impl;

import bxm.validation.IBxmOmmValidator;

import org.apache.commons.validator.routines.BigDecimalValidator;

/**
 * to validate a min limit
 * 
 */
public class MinValueValidatorImpl implements IBxmOmmValidator{
	
	@Override
	public boolean validate(Object value,Object[] params) {
		boolean result = false;
		if(value instanceof Number){
			// Example: 3 with params {3} passes, and 2 fails.
			result = BigDecimalValidator.getInstance().minValue((Number)value, (Number)params[0]);
		}
		return result;
	}
}
