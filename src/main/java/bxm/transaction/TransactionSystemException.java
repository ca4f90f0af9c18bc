/*
 * Signals a failure inside the transaction manager or a transactional resource, optionally
 * carrying the underlying cause.
 */
package bxm.transaction;

/**
 * 트랜잭션 시스템(트랜잭션 매니저, 자원) 오류시 발생되는 예외
 */
public class TransactionSystemException extends TransactionException {

	private static final long serialVersionUID = -2209373474409633371L;

	public TransactionSystemException(String message) {
		super(message);
	}

	public TransactionSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
