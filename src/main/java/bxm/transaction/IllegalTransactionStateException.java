package bxm.transaction;

/**
 * 트랜잭션 상태가 요청된 처리와 맞지 않을 때 발생되는 예외 (예: 지원하지 않는 전파 속성, 완료된 트랜잭션의 커밋)
 */
public class IllegalTransactionStateException extends TransactionUsageException {

	private static final long serialVersionUID = -4190359366524519622L;

	public IllegalTransactionStateException(String message) {
		super(message);
	}
}
