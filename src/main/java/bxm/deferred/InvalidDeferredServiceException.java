package bxm.deferred;

/**
 * <p>
 * 유효하지 않은 비동기 서비스 오류
 * </p>
 * 
 */
public class InvalidDeferredServiceException extends Exception {
	private static final long serialVersionUID = 6182409988276469237L;

	/**
	 * <p>
	 * 생성자
	 * </p>
	 * 
	 * @param message
	 *            예외 메시지
	 */
	public InvalidDeferredServiceException(String message) {
		// A message-only exception carries a null cause.
		this(message, null);
	}

	/**
	 * <p>
	 * 생성자
	 * </p>
	 * 
	 * @param message
	 *            예외 메시지
	 * @param cause
	 *            예외 원인
	 */
	public InvalidDeferredServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
