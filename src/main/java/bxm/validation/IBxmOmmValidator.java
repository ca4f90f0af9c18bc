package bxm.validation;

/**
 * bxm/validation/IBxmOmmValidator.java
 */
public interface IBxmOmmValidator {
	// OMM validation
	boolean validate(Object inputDto, Object params[]);
}
