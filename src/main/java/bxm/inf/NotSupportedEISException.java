package bxm.inf;

import bxm.instance.NestedCheckedException;

/**
 * 外部対話がサポートされていない場合の例外です。
 * 
 */
public class NotSupportedEISException extends NestedCheckedException {
	
	private static final long serialVersionUID = -7887971458059745377L;

	/**
	 * Construct with message.
	 * @param msg the message describes error
	 */
	public NotSupportedEISException(final String msg) {
		// Thrown by EISExecutorFactory when no executor exists for the requested type or id. The
		// cause is null here.
		this(msg, null);
	}

	/**
	 * Construct with message and cause.
	 * @param msg the message describes error
	 * @param cause cause throwable
	 */
	public NotSupportedEISException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

}
