/*
 * Presents a JTA TransactionManager as a Transaction object. Commit, rollback, setRollbackOnly and
 * getStatus call the matching manager methods, which act on the transaction bound to the calling
 * thread. Resource enlistment, delistment and synchronization registration go to the Transaction
 * the manager returns at call time. The manager reference is the only state held.
 */
package bxm.transaction.jta;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class ManagedTransactionAdapter implements Transaction {
	
	private final TransactionManager tm;
	
	public ManagedTransactionAdapter(TransactionManager tm) throws SystemException {
		this.tm = tm;
	}
	
	public final TransactionManager getTransactionManager() {
		return this.tm;
	}
	
	public void commit() 
		throws RollbackException,
							 HeuristicMixedException,
							 HeuristicRollbackException,
							 SecurityException,
							 SystemException {
		tm.commit();
	}
	
	public void rollback() throws SystemException {
		tm.rollback();
	}
	
	public void setRollbackOnly() throws SystemException {
		tm.setRollbackOnly();
	}
	
	public int getStatus() throws SystemException {
		return tm.getStatus();
	}

	@Override
	public boolean enlistResource(XAResource res) throws RollbackException, SystemException {
		return tm.getTransaction().enlistResource(res);
	}

	@Override
	public boolean delistResource(XAResource res, int flag) throws SystemException {
		return tm.getTransaction().delistResource(res, flag);
	}

	@Override
	public void registerSynchronization(Synchronization sync) throws RollbackException, SystemException {
		tm.getTransaction().registerSynchronization(sync);
	}
	
}
