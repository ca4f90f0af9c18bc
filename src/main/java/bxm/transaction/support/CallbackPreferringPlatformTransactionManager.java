package bxm.transaction.support;

import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionException;

/**
 * bxm/transaction/support/CallbackPreferringPlatformTransactionManager.java
 */
public interface CallbackPreferringPlatformTransactionManager {

	<T> T execute(TransactionAttributes txAttr, TransactionCallback<T> callback) throws TransactionException;
}
