package bxm.transaction;

/**
 * 트랜잭션 격리 수준. 값은 {@link TransactionDefinitions.Isolation}의 코드이다.
 */
public enum Isolation {

	DEFAULT(TransactionDefinitions.Isolation.DEFAULT),

	READ_UNCOMMITTED(TransactionDefinitions.Isolation.READ_UNCOMMITTED),

	READ_COMMITTED(TransactionDefinitions.Isolation.READ_COMMITTED),

	REPEATABLE_READ(TransactionDefinitions.Isolation.REPEATABLE_READ),

	SERIALIZABLE(TransactionDefinitions.Isolation.SERIALIZABLE);

	private final int value;

	Isolation(int value) {
		this.value = value;
	}

	/**
	 * The java.sql.Connection TRANSACTION_* level, -1 for DEFAULT.
	 */
	public int value() {
		return this.value;
	}
}
