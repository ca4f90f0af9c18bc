/*
 * Unchecked exception that reports the fixed message code BXME30008 through SystemMessageSupport;
 * it supplies no resolve, basic or detail arguments, so all three argument getters return null.
 */
package bxm.request;

import bxm.instance.SystemMessageSupport;

public class CannotCreateImageLoggingException extends RuntimeException implements SystemMessageSupport {

	private static final long serialVersionUID = 6273890960977404947L;
	private static final String MESSAGE_CODE = "BXME30008";

	public CannotCreateImageLoggingException(String message) {
		// Same as the two-argument form with a null cause.
		this(message, null);
	}

	public CannotCreateImageLoggingException(String message, Throwable th) {
		super(message, th);
	}

	@Override
	public String getMessageCode() {
		return MESSAGE_CODE;
	}
	
	@Override
	public Object[] getResolveArguments() {
		return null;
	}

	@Override
	public Object[] getBasicArguments() {
		return null;
	}

	@Override
	public Object[] getDetailArguments() {
		return null;
	}
}
