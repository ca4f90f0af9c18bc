package bxm.inf;

/**
 * 外部システムで実行失敗となった場合の例外です。
 * 
 */
public class EisExecutionException extends Exception {

	private static final long serialVersionUID = 7311254234550991932L;
	
	/**
	 * Optional code that identifies the error; null when a constructor without it is used.
	 */
	private String messageCode;
	
	/**
	 * Construct with message.
	 * @param message the message describes error
	 */
	public EisExecutionException(final String message) {
		this(null, message);
	}
	
	/**
	 * Construct with message.
	 * @param messageCode the message code describes error uniquely
	 * @param message the message describes error
	 */
	public EisExecutionException(final String messageCode, final String message) {
		this(messageCode, message, null);
	}
	
	/**
	 * Construct with message and cause.
	 * @param message the message describes error
	 * @param cause cause throwable
	 */
	public EisExecutionException(final String message, final Throwable cause) {
		this(null, message, cause);
	}
	
	/**
	 * Construct with the message code and message, cause.
	 * @param messageCode the message code describes error uniquely
	 * @param message the message describes error
	 * @param cause cause throwable
	 */
	public EisExecutionException(final String messageCode, final String message, final Throwable cause) {
		// Every constructor ends here. The message and a possibly null cause go to Exception
		// unchanged.
		super(message, cause);
		this.messageCode = messageCode;
	}
	
	/**
	 * @return messageCode
	 */
	public String getMessageCode() {
	    return messageCode;
	}

}
