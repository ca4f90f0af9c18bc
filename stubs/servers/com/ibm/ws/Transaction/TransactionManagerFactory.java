// Stand-in for WebSphere's transaction manager factory (com.ibm.ws.Transaction.TransactionManagerFactory),
// which WebSphereJtaTransactionManager loads by name. Not the server's code: it hands out the
// Narayana JTA transaction manager.
package com.ibm.ws.Transaction;

import javax.transaction.TransactionManager;

public class TransactionManagerFactory {

	public static TransactionManager getTransactionManager() {
		return com.arjuna.ats.jta.TransactionManager.transactionManager();
	}
}
