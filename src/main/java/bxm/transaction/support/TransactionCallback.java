/*
 * Work run inside a transaction; it receives the current transaction status.
 */
package bxm.transaction.support;

import bxm.transaction.TransactionStatus;

/**
 * bxm/transaction/support/TransactionCallback.java
 */
public interface TransactionCallback<T> {
	T doInTransaction(TransactionStatus status) throws Exception;
}
