package bxm.transaction;

/**
 * 트랜잭션 API를 잘못 사용한 경우 발생되는 예외
 */
public class TransactionUsageException extends TransactionException {

	private static final long serialVersionUID = 6129217513581346012L;

	public TransactionUsageException(String message) {
		super(message);
	}
}
