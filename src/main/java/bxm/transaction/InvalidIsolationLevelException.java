/*
 * Signals an invalid isolation level, passing only a message upward.
 */
package bxm.transaction;

public class InvalidIsolationLevelException extends TransactionUsageException {

	private static final long serialVersionUID = 5986877626231694930L;

	public InvalidIsolationLevelException(String str) {
		super(str);
	}

}
