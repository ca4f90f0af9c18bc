/*
 * Carries one JDBC connection together with its per-transaction state: whether a transaction is
 * active on it, whether a transaction has taken it, a rollback-only mark and an optional deadline.
 * reset clears that state but keeps the connection, so a reused holder can serve the next
 * transaction. clear also drops the connection, which makes isVoid true.
 */
package bxm.transaction.jdbc;

import bxm.transaction.support.ResourceHolder;

import java.sql.Connection;

/**
 * <pre>
 * 트랜잭션에 묶인 JDBC 커넥션. DataSourceTransactionManager 가 DataSource 를 키로 스레드에 바인딩한다.
 * 데이터 접근 코드는 TransactionSynchronizationManager.getResource(dataSource) 로 찾아 같은 커넥션을 쓴다.
 * </pre>
 */
public class ConnectionHolder implements ResourceHolder {

	private Connection connection;

	private boolean transactionActive = false;

	private boolean synchronizedWithTransaction = false;

	private boolean rollbackOnly = false;

	/**
	 * -1 means no deadline has been set, and isDeadlinePassed reports false in that case.
	 */
	private long deadline = -1;

	public ConnectionHolder(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return this.connection;
	}

	boolean isTransactionActive() {
		return this.transactionActive;
	}

	void setTransactionActive(boolean transactionActive) {
		this.transactionActive = transactionActive;
	}

	boolean isSynchronizedWithTransaction() {
		return this.synchronizedWithTransaction;
	}

	void setSynchronizedWithTransaction(boolean synchronizedWithTransaction) {
		this.synchronizedWithTransaction = synchronizedWithTransaction;
	}

	boolean isRollbackOnly() {
		return this.rollbackOnly;
	}

	void setRollbackOnly(boolean rollbackOnly) {
		this.rollbackOnly = rollbackOnly;
	}

	void setTimeoutInSeconds(int seconds) {
		// For example, 30 seconds set at time T ms gives a deadline of T + 30000. The long factor
		// keeps large second counts from overflowing int arithmetic.
		this.deadline = System.currentTimeMillis() + seconds * 1000L;
	}

	/**
	 * True when a timeout was set and its deadline has passed.
	 */
	boolean isDeadlinePassed() {
		return this.deadline >= 0 && System.currentTimeMillis() > this.deadline;
	}

	@Override
	public void reset() {
		this.transactionActive = false;
		this.synchronizedWithTransaction = false;
		this.rollbackOnly = false;
		this.deadline = -1;
	}

	@Override
	public void unbound() {
	}

	@Override
	public boolean isVoid() {
		return this.connection == null;
	}

	void clear() {
		reset();
		this.connection = null;
	}
}
