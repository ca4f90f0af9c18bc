// Stand-in for WebLogic's transaction helper (weblogic.transaction.TransactionHelper), which
// WebLogicJtaTransactionManager loads by name. Not the server's code: the helper hands out the
// Narayana JTA user transaction and transaction manager.
package weblogic.transaction;

import javax.transaction.TransactionManager;

public class TransactionHelper {

	private static final TransactionHelper helper = new TransactionHelper();

	public static TransactionHelper getTransactionHelper() {
		return helper;
	}

	public javax.transaction.UserTransaction getUserTransaction() {
		return com.arjuna.ats.jta.UserTransaction.userTransaction();
	}

	public TransactionManager getTransactionManager() {
		return com.arjuna.ats.jta.TransactionManager.transactionManager();
	}
}
