// Stand-in for OC4J's transaction manager (oracle.j2ee.transaction.OC4JTransactionManager), by which
// TransactionManagerFactory detects OC4J. Not the server's code: every call goes to the Narayana
// JTA transaction manager. Bind an instance under java:comp/pm/TransactionManager where
// OC4JJtaTransactionManager should find it.
package oracle.j2ee.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class OC4JTransactionManager implements TransactionManager {

	private final TransactionManager target = com.arjuna.ats.jta.TransactionManager.transactionManager();

	public void begin() throws NotSupportedException, SystemException {
		target.begin();
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException,
			SystemException {
		target.commit();
	}

	public int getStatus() throws SystemException {
		return target.getStatus();
	}

	public Transaction getTransaction() throws SystemException {
		return target.getTransaction();
	}

	public void resume(Transaction tx) throws InvalidTransactionException, IllegalStateException, SystemException {
		target.resume(tx);
	}

	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		target.rollback();
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException {
		target.setRollbackOnly();
	}

	public void setTransactionTimeout(int seconds) throws SystemException {
		target.setTransactionTimeout(seconds);
	}

	public Transaction suspend() throws SystemException {
		return target.suspend();
	}
}
