package bxm.validation.impl;

import bxm.omm.root.IOmmObject;
import bxm.validation.IBxmOmmValidator;
import bxm.validation.ValidationUtils;

import org.apache.commons.validator.GenericValidator;

/**
 * 
 * check not null validation
 * 
 */
public class NullValidatorImpl implements IBxmOmmValidator{
	
	@Override
	public boolean validate(Object value,Object[] params) {
		boolean result = false;
		// A null value always fails.
		if(value == null){
			return result;
		}
		if(value instanceof String){
			String valueStr = (String) value;
			// Whitespace-only strings count as missing, the same as empty ones.
			result = !GenericValidator.isBlankOrNull(valueStr);
		} else if(value instanceof IOmmObject) {
			try {
				// a nested omm object is valid only if its own validation does not throw
				ValidationUtils.validate((IOmmObject) value);
				result = true;
			} catch(Exception e){
				// Any exception from the nested validation is swallowed and reported as a failure.
				result = false;
			}
		}
		return result;
	}
}
