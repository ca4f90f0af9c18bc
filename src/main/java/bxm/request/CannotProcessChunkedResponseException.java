/*
 * Unchecked exception with the fixed message code BXME30010; ChunkedResponse.wrap throws it when
 * the current context does not allow chunk processing, and all three argument getters return null.
 */
package bxm.request;

import bxm.instance.SystemMessageSupport;

public class CannotProcessChunkedResponseException extends RuntimeException implements SystemMessageSupport {

	private static final long serialVersionUID = 3959403376453315995L;
	private static final String MESSAGE_CODE = "BXME30010";

	public CannotProcessChunkedResponseException(String message) {
		this(message, null);
	}

	public CannotProcessChunkedResponseException(String message, Throwable th) {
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
