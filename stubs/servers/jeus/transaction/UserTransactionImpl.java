// Stand-in for the JEUS application server's user transaction class (jeus.transaction.UserTransactionImpl),
// which TransactionManagerFactory looks for to detect JEUS. Not the server's code: it hands every
// call on to the Narayana JTA user transaction.
package jeus.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class UserTransactionImpl implements UserTransaction {

	private final UserTransaction target = com.arjuna.ats.jta.UserTransaction.userTransaction();

	public void begin() throws NotSupportedException, SystemException {
		target.begin();
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
		target.commit();
	}

	public void rollback() throws SecurityException, SystemException {
		target.rollback();
	}

	public void setRollbackOnly() throws SystemException {
		target.setRollbackOnly();
	}

	public int getStatus() throws SystemException {
		return target.getStatus();
	}

	public void setTransactionTimeout(int seconds) throws SystemException {
		target.setTransactionTimeout(seconds);
	}
}
