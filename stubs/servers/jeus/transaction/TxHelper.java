// Stand-in for the JEUS application server's transaction helper (jeus.transaction.TxHelper), which
// JeusJtaTransactionManager loads by name. Not the server's code: the three static accessors hand
// out the Narayana JTA user transaction, transaction manager and synchronization registry.
package jeus.transaction;

import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionSynchronizationRegistryImple;

public class TxHelper {

	private static final TransactionSynchronizationRegistry registry = new TransactionSynchronizationRegistryImple();

	public static UserTransaction getUserTransaction() {
		return new UserTransactionImpl();
	}

	public static TransactionManager getTransactionManager() {
		return com.arjuna.ats.jta.TransactionManager.transactionManager();
	}

	public static TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
		return registry;
	}
}
