/*
 * Checks that a Number lies between params[0] and params[1], both ends included, through
 * BigDecimalValidator; anything not a Number fails.
 */
package bxm.validation.impl;

import bxm.validation.IBxmOmmValidator;

import org.apache.commons.validator.routines.BigDecimalValidator;

/**
 * 
 * to validate a number in range
 * 
 */
public class InRangeValidatorImpl implements IBxmOmmValidator{
	
	@Override
	public boolean validate(Object value,Object[] params) {
		boolean result = false;
		if(value instanceof Number){
			Number valueNum = (Number) value;
			// Example: value 5 with params {1, 5} passes, and 6 fails.
			result = BigDecimalValidator.getInstance().isInRange(valueNum,(Number)params[0],(Number)params[1]);
		}
		return result;
	}
}
