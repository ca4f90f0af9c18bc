package bxm.transaction.support;

/**
 * bxm/transaction/support/SmartTransactionObject.java
 */
public interface SmartTransactionObject {
	// 트랜잭션 롤백 여부 검토
	boolean isRollbackOnly();

	// 후처리작업
	void flush();

	// 트랜잭션 ID
	String getTranId();
}
