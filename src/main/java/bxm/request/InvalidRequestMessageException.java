package bxm.request;

import bxm.instance.NestedRuntimeException;
import bxm.instance.SystemMessageSupport;

/** 
 * InvalidRequestMessageException.
 */
@SuppressWarnings({ "javadoc" })
public class InvalidRequestMessageException extends NestedRuntimeException implements SystemMessageSupport {
	/** serialVersionUID */
	private static final long serialVersionUID = -7956355638305438029L;
	/** message code */
	private static final String MESSAGE_CODE	= "BXME30007";
	/** context header */
	private ContextHeader cheader;

	/**
	 * @param message - exception message
	 */
	public InvalidRequestMessageException(String message) {
		// Used when there is neither a header nor a cause.
		this(message, null);
	}

	/**
	 * @param message - exception message
	 * @param th - current exception
	 */
	public InvalidRequestMessageException(String message, Throwable th) {
		this(message, null, th);
	}

	/**
	 * @param message - exception message
	 * @param th - current exception
	 * @param cheader - context header.
	 */
	public InvalidRequestMessageException(String message, ContextHeader cheader, Throwable th) {
		// The header may be null when the failure occurs before a header exists.
		super(message, th);
		this.cheader = cheader;
	}

	/**
	 * @return current context header
	 */
	public ContextHeader getContextHeader() {
		return this.cheader;
	}

	/**
	 * @return message code
	 */
	@Override
	public String getMessageCode() {
		// Every instance reports the same message code regardless of message or cause.
		return MESSAGE_CODE;
	}

	/** {@inheritDoc} */
	@Override
	public Object[] getResolveArguments() {
		// No substitution arguments are supplied for the message code.
		return null;
	}

	/**{@inheritDoc}  */
	@Override
	public Object[] getBasicArguments() {
		return null;
	}

	/**{@inheritDoc}  */
	@Override
	public Object[] getDetailArguments() {
		return null;
	}
}
