/*
 * Gives code explicit control over a running transaction: mark it rollback-only, commit, roll
 * back, run a TransactionalProcessor, and read its TransactionStatus.
 */
package bxm.transaction;

import bxm.transaction.interceptor.TransactionalProcessor;

public interface TransactionContext {
	
	/**
	 * 标记事务只能回滚
	 */
	void setRollbackOnly();

	/**
	 * 提交事务
	 * @throws TransactionException
	 */
	void commit() throws TransactionException;

	/**
	 * 事务回滚
	 */
	void rollback() throws TransactionException;

	<T> T execute(TransactionalProcessor<T> processor);
	
	TransactionStatus getTransactionStatus() throws TransactionException;

}
