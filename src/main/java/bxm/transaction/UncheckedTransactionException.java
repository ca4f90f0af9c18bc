/*
 * Wraps any throwable as the cause of an unchecked runtime exception.
 */
package bxm.transaction;

public class UncheckedTransactionException extends RuntimeException {

	private static final long serialVersionUID = -4756897229019788369L;

	public UncheckedTransactionException(Throwable th) {
		super(th);
	}
}
