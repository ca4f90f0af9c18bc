/*
 * Exception for a transaction that cannot begin; getTransaction throws it when NESTED is requested
 * but useSavepointForNestedTransaction is false.
 */
package bxm.transaction;

/**
 * 트랜잭션을 시작할 수 없을 때 발생되는 예외
 */
public class CannotCreateTransactionException extends TransactionException {

	private static final long serialVersionUID = -5826393416208926421L;

	public CannotCreateTransactionException(String message) {
		super(message);
	}

	public CannotCreateTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
