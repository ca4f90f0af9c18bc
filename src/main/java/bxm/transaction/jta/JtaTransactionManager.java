/*
 * JTA transaction manager on top of PlatformTransactionManager. initialize fills in the
 * UserTransaction, TransactionManager and synchronization registry that were not set. Each
 * JtaTransactionObject then drives begin, commit, rollback and rollback-only through the
 * UserTransaction, which acts on the calling thread's current JTA transaction. Suspend, resume and
 * createTransaction need the TransactionManager and throw without one. Synchronizations registered
 * while joining a transaction begun elsewhere are wrapped in one JtaAfterCompletionSynchronization
 * so they run when that outer transaction completes.
 */
package bxm.transaction.jta;

import bxm.transaction.CannotCreateTransactionException;
import bxm.transaction.IllegalTransactionStateException;
import bxm.transaction.InvalidIsolationLevelException;
import bxm.transaction.Isolation;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionSuspensionNotSupportedException;
import bxm.transaction.TransactionSystemException;
import bxm.transaction.support.DefaultTransactionStatus;
import bxm.transaction.support.SmartTransactionObject;
import bxm.transaction.support.TransactionSynchronization;

import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * JTA 트랜잭션 매니저. UserTransaction, TransactionManager, TransactionSynchronizationRegistry 는
 * 설정되지 않았으면 initialize() 에서 JNDI 로 찾는다. 트랜잭션 일시정지(REQUIRES_NEW, NOT_SUPPORTED)에는
 * TransactionManager 가 필요하다. 격리 수준 지정과 NESTED 는 지원하지 않는다.
 * </pre>
 */
public class JtaTransactionManager extends PlatformTransactionManager implements TransactionFactory {

	private static final long serialVersionUID = -6893713545960843165L;

	private static final Logger logger = LoggerFactory.getLogger(JtaTransactionManager.class);

	/**
	 * The only name tried for the UserTransaction; unlike the TransactionManager there is no list
	 * of alternatives.
	 */
	private static final String DEFAULT_USER_TRANSACTION_NAME = "java:comp/UserTransaction";

	/**
	 * Tried in order; the first name bound to a TransactionManager wins, and names that are
	 * unbound or hold something else are passed over.
	 */
	private static final String[] FALLBACK_TRANSACTION_MANAGER_NAMES = new String[] { "java:comp/TransactionManager", "java:appserver/TransactionManager",
			"java:pm/TransactionManager", "java:/TransactionManager" };

	/**
	 * The single name retrieveTransactionSynchronizationRegistry looks up.
	 */
	public static final String DEFAULT_TRANSACTION_SYNCHRONIZATION_REGISTRY_NAME = "java:comp/TransactionSynchronizationRegistry";

	/**
	 * Transient like the two fields below, so after deserialization all three are null until
	 * initialize runs again.
	 */
	private transient UserTransaction userTransaction;

	private transient TransactionManager transactionManager;

	/**
	 * Tested with instanceof before each use, so a failed lookup or an object of another type
	 * simply selects a fallback in registerAfterCompletionWithExistingTransaction.
	 */
	private transient Object transactionSynchronizationRegistry;

	public JtaTransactionManager() {
	}

	public void setUserTransaction(UserTransaction userTransaction) {
		this.userTransaction = userTransaction;
	}

	public void setTransactionManager(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * The JTA TransactionManager, null if none was set or found.
	 */
	public TransactionManager getTransactionManager() {
		return this.transactionManager;
	}

	/**
	 * Fills in what was not set: the UserTransaction from JNDI, the TransactionManager from
	 * {@link #retrieveTransactionManager()} and the registry from
	 * {@link #retrieveTransactionSynchronizationRegistry()}. Without a TransactionManager the
	 * UserTransaction alone is used; without a UserTransaction the TransactionManager drives
	 * the transactions.
	 */
	public boolean initialize() {
		try {
			// An object of another type under that name is ignored and leaves userTransaction
			// null.
			if (this.userTransaction == null) {
				Object ut = lookup(DEFAULT_USER_TRANSACTION_NAME);
				if (ut instanceof UserTransaction) {
					this.userTransaction = (UserTransaction) ut;
				}
			}
			if (this.transactionManager == null) {
				// When the UserTransaction object also implements TransactionManager it serves as
				// both, and no JNDI search is made.
				if (this.userTransaction instanceof TransactionManager) {
					this.transactionManager = (TransactionManager) this.userTransaction;
				} else {
					this.transactionManager = retrieveTransactionManager();
				}
			}
			// With only a TransactionManager found, the adapter supplies the UserTransaction that
			// doGetTransaction and the transaction objects use.
			if (this.userTransaction == null && this.transactionManager != null) {
				this.userTransaction = new UserTransactionAdapter(this.transactionManager);
			}
			// Neither found: obtainUserTransaction would throw for every transaction, so
			// initialization fails.
			if (this.userTransaction == null) {
				logger.warn("JtaTransactionManager initialization failed: no JTA UserTransaction or TransactionManager available.");
				return false;
			}
			// Still usable: begin, commit and rollback work, while doSuspend, doResume and
			// createTransaction throw.
			if (this.transactionManager == null) {
				logger.warn("No JTA TransactionManager found: transaction suspension not available");
			}
			if (this.transactionSynchronizationRegistry == null) {
				this.transactionSynchronizationRegistry = retrieveTransactionSynchronizationRegistry();
			}
			logger.debug("Using JTA UserTransaction [{}], TransactionManager [{}], TransactionSynchronizationRegistry [{}]",
					new Object[] { this.userTransaction, this.transactionManager, this.transactionSynchronizationRegistry });
			return true;
		} catch (Throwable th) {
			logger.error("JtaTransactionManager initialization failed.", th);
			return false;
		}
	}

	/**
	 * Looks the TransactionManager up in JNDI under the usual names; null when none is bound.
	 */
	protected TransactionManager retrieveTransactionManager() throws TransactionSystemException {
		for (String jndiName : FALLBACK_TRANSACTION_MANAGER_NAMES) {
			Object tm = lookup(jndiName);
			if (tm instanceof TransactionManager) {
				logger.debug("JTA TransactionManager found at JNDI location [{}]", jndiName);
				return (TransactionManager) tm;
			}
		}
		return null;
	}

	/**
	 * Looks the registry up in JNDI; null when none is bound. Typed Object so that the class
	 * loads where JTA 1.1 is absent.
	 */
	protected Object retrieveTransactionSynchronizationRegistry() throws TransactionSystemException {
		return lookup(DEFAULT_TRANSACTION_SYNCHRONIZATION_REGISTRY_NAME);
	}

	/**
	 * JNDI lookup in the default initial context; null when the name is not bound or no naming
	 * service is available.
	 */
	protected Object lookup(String jndiName) {
		InitialContext ctx = null;
		// A new InitialContext per lookup, closed in finally whether the name was found or not.
		try {
			ctx = new InitialContext();
			return ctx.lookup(jndiName);
		} catch (NamingException ex) {
			logger.debug("No JNDI object found at [{}]: {}", jndiName, ex.toString());
			return null;
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ex) {
					logger.debug("Could not close JNDI InitialContext", ex);
				}
			}
		}
	}

	/**
	 * Every JTA flavour is reported as JtaTransactionManager.
	 */
	@Override
	protected Class<?> getManagerClass() {
		return JtaTransactionManager.class;
	}

	private UserTransaction obtainUserTransaction() {
		if (this.userTransaction == null) {
			throw new IllegalTransactionStateException("No JTA UserTransaction available - JtaTransactionManager is not initialized");
		}
		return this.userTransaction;
	}

	@Override
	protected Object doGetTransaction() {
		// A new object per call holding the references that initialize fixed, plus a timeout flag
		// owned by this transaction.
		return new JtaTransactionObject(obtainUserTransaction(), this.transactionManager);
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		try {
			// Any status but NO_TRANSACTION, including marked-rollback, counts as existing, so a
			// transaction begun outside this manager is joined.
			return ((JtaTransactionObject) transaction).userTransaction.getStatus() != Status.STATUS_NO_TRANSACTION;
		} catch (SystemException ex) {
			throw new TransactionSystemException("JTA failure on getStatus", ex);
		}
	}

	@Override
	protected void doBegin(Object transaction, TransactionAttributes attrs) {
		JtaTransactionObject txObject = (JtaTransactionObject) transaction;
		Isolation isolation = attrs.getIsolationAttribute();
		if (isolation != null && isolation != Isolation.DEFAULT) {
			throw new InvalidIsolationLevelException("JtaTransactionManager does not support custom isolation levels");
		}
		try {
			// Applied only when positive: a timeout of 30 sets 30 seconds for this begin and
			// raises the flag, and doCleanupAfterCompletion later resets it to 0; zero or a
			// negative value leaves the current setting.
			if (attrs.getTimeoutAttribute() > 0) {
				txObject.userTransaction.setTransactionTimeout(attrs.getTimeoutAttribute());
				txObject.resetTransactionTimeout = true;
			}
			// JTA's begin throws NotSupportedException when the thread already has a transaction,
			// which is why that case reads as a refused nested transaction.
			txObject.userTransaction.begin();
		} catch (NotSupportedException ex) {
			throw new CannotCreateTransactionException("JTA implementation does not support nested transactions", ex);
		} catch (UnsupportedOperationException ex) {
			throw new CannotCreateTransactionException("JTA implementation does not support nested transactions", ex);
		} catch (SystemException ex) {
			throw new CannotCreateTransactionException("JTA failure on begin", ex);
		}
	}

	@Override
	protected Object doSuspend(Object transaction) {
		if (this.transactionManager == null) {
			throw new TransactionSuspensionNotSupportedException(
					"JtaTransactionManager needs a JTA TransactionManager for suspending a transaction");
		}
		try {
			// Disassociates the thread's JTA transaction and returns it, or null when there is
			// none; doResume receives this object back.
			return this.transactionManager.suspend();
		} catch (SystemException ex) {
			throw new TransactionSystemException("JTA failure on suspend", ex);
		}
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		if (this.transactionManager == null) {
			throw new TransactionSuspensionNotSupportedException(
					"JtaTransactionManager needs a JTA TransactionManager for resuming a transaction");
		}
		try {
			// The cast expects the Transaction that doSuspend returned.
			this.transactionManager.resume((Transaction) suspendedResources);
		} catch (InvalidTransactionException ex) {
			throw new IllegalTransactionStateException("Tried to resume invalid JTA transaction: " + ex.getMessage());
		} catch (IllegalStateException ex) {
			throw new TransactionSystemException("Unexpected internal transaction state", ex);
		} catch (SystemException ex) {
			throw new TransactionSystemException("JTA failure on resume", ex);
		}
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		JtaTransactionObject txObject = (JtaTransactionObject) status.getTransaction();
		try {
			// RollbackException means JTA rolled back instead of committing, for example because
			// the transaction had been marked rollback-only.
			txObject.userTransaction.commit();
		} catch (RollbackException ex) {
			throw new TransactionSystemException("JTA transaction unexpectedly rolled back (maybe due to a timeout)", ex);
		} catch (HeuristicMixedException ex) {
			throw new TransactionSystemException("JTA transaction has been partially committed and partially rolled back", ex);
		} catch (HeuristicRollbackException ex) {
			throw new TransactionSystemException("JTA transaction has been rolled back by a heuristic decision", ex);
		} catch (IllegalStateException ex) {
			throw new TransactionSystemException("Unexpected internal transaction state", ex);
		} catch (SystemException ex) {
			throw new TransactionSystemException("JTA failure on commit", ex);
		}
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		JtaTransactionObject txObject = (JtaTransactionObject) status.getTransaction();
		try {
			// Skipped when the thread has no transaction, where UserTransaction.rollback would
			// throw IllegalStateException.
			if (txObject.userTransaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
				txObject.userTransaction.rollback();
			}
		} catch (IllegalStateException ex) {
			throw new TransactionSystemException("Unexpected internal transaction state", ex);
		} catch (SystemException ex) {
			throw new TransactionSystemException("JTA failure on rollback", ex);
		}
	}

	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		JtaTransactionObject txObject = (JtaTransactionObject) status.getTransaction();
		try {
			// Same guard as in doRollback: with no transaction, setRollbackOnly would throw
			// IllegalStateException.
			if (txObject.userTransaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
				txObject.userTransaction.setRollbackOnly();
			}
		} catch (IllegalStateException ex) {
			throw new TransactionSystemException("Unexpected internal transaction state", ex);
		} catch (SystemException ex) {
			throw new TransactionSystemException("JTA failure on setRollbackOnly", ex);
		}
	}

	@Override
	protected boolean useSavepointForNestedTransaction() {
		return false;
	}

	/**
	 * The synchronizations of a transaction begun outside this manager run when that transaction
	 * completes: through the registry when there is one, else on the thread's transaction.
	 */
	@Override
	protected void registerAfterCompletionWithExistingTransaction(Object transaction, List<TransactionSynchronization> synchronizations) {
		// One JTA Synchronization carries the whole list, so every synchronization is called in
		// list order from a single afterCompletion callback.
		JtaAfterCompletionSynchronization jtaSync = new JtaAfterCompletionSynchronization(synchronizations);
		try {
			// The registry is preferred because it registers on the current transaction without
			// needing a TransactionManager.
			if (this.transactionSynchronizationRegistry instanceof TransactionSynchronizationRegistry) {
				((TransactionSynchronizationRegistry) this.transactionSynchronizationRegistry).registerInterposedSynchronization(jtaSync);
			} else if (this.transactionManager != null && this.transactionManager.getTransaction() != null) {
				this.transactionManager.getTransaction().registerSynchronization(jtaSync);
			} else {
				// With neither hook the synchronizations cannot wait for the outer outcome, so
				// they complete now with STATUS_UNKNOWN.
				logger.warn("Participating in existing JTA transaction, but no JTA TransactionManager available: "
						+ "cannot register synchronizations with the outer transaction - processing them immediately");
				invokeAfterCompletion(synchronizations, TransactionSynchronization.STATUS_UNKNOWN);
			}
		} catch (RollbackException ex) {
			// JTA refuses registration on a transaction already marked for rollback; its outcome
			// is then known, so completion runs at once as rolled back.
			logger.debug("Participating in existing JTA transaction that has been marked for rollback", ex);
			invokeAfterCompletion(synchronizations, TransactionSynchronization.STATUS_ROLLED_BACK);
		} catch (IllegalStateException ex) {
			// JTA throws this when the transaction is no longer active, so the outcome cannot be
			// waited for and is reported as unknown.
			logger.debug("Participating in existing JTA transaction, but unexpected internal transaction state encountered", ex);
			invokeAfterCompletion(synchronizations, TransactionSynchronization.STATUS_UNKNOWN);
		} catch (SystemException ex) {
			throw new TransactionSystemException("JTA failure on registerSynchronization", ex);
		}
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		JtaTransactionObject txObject = (JtaTransactionObject) transaction;
		// Restores the default timeout only when doBegin changed it; a JTA timeout applies to
		// later begins on the same thread, so without the reset they would inherit it.
		if (txObject.resetTransactionTimeout) {
			try {
				txObject.userTransaction.setTransactionTimeout(0);
			} catch (SystemException ex) {
				logger.debug("Failed to reset transaction timeout after JTA completion", ex);
			}
		}
	}

	@Override
	public Transaction createTransaction(String transactionName, int transactionTimeout) throws NotSupportedException, SystemException {
		// The returned transaction is begun directly on the TransactionManager, which has no
		// UserTransaction-only fallback here.
		if (this.transactionManager == null) {
			throw new IllegalTransactionStateException("No JTA TransactionManager available");
		}
		// A negative value keeps the thread's current timeout, while zero resets it to the JTA
		// default; begin then associates the new transaction with the calling thread.
		if (transactionTimeout >= 0) {
			this.transactionManager.setTransactionTimeout(transactionTimeout);
		}
		this.transactionManager.begin();
		return new ManagedTransactionAdapter(this.transactionManager);
	}

	@Override
	public boolean supportsResourceAdapterManagedTransactions() {
		return false;
	}

	/**
	 * Transaction object: the UserTransaction acts on whatever JTA transaction the thread has.
	 */
	private static class JtaTransactionObject implements SmartTransactionObject {

		private final UserTransaction userTransaction;

		/**
		 * May be null when initialize found no TransactionManager; getTranId then returns null.
		 */
		private final TransactionManager transactionManager;

		/**
		 * Raised by doBegin when it applied a positive timeout, and read by
		 * doCleanupAfterCompletion to decide whether to reset it.
		 */
		private boolean resetTransactionTimeout = false;

		JtaTransactionObject(UserTransaction userTransaction, TransactionManager transactionManager) {
			this.userTransaction = userTransaction;
			this.transactionManager = transactionManager;
		}

		@Override
		public boolean isRollbackOnly() {
			try {
				int jtaStatus = this.userTransaction.getStatus();
				// Marked-rollback and rolled-back both return true; every other status, including
				// ROLLING_BACK, returns false.
				return jtaStatus == Status.STATUS_MARKED_ROLLBACK || jtaStatus == Status.STATUS_ROLLEDBACK;
			} catch (SystemException ex) {
				throw new TransactionSystemException("JTA failure on getStatus", ex);
			}
		}

		@Override
		public void flush() {
			flushSynchronizations();
		}

		/**
		 * The JTA transaction's own string form; null without a TransactionManager.
		 */
		@Override
		public String getTranId() {
			try {
				Transaction tx = this.transactionManager != null ? this.transactionManager.getTransaction() : null;
				return tx != null ? tx.toString() : null;
			} catch (SystemException ex) {
				throw new TransactionSystemException("JTA failure on getTransaction", ex);
			}
		}
	}

	/**
	 * UserTransaction view of a TransactionManager, for platforms that expose only the latter.
	 */
	private static class UserTransactionAdapter implements UserTransaction {

		private final TransactionManager transactionManager;

		/**
		 * Each method delegates one to one, and TransactionManager acts on the calling thread's
		 * transaction just as a UserTransaction does.
		 */
		UserTransactionAdapter(TransactionManager transactionManager) {
			this.transactionManager = transactionManager;
		}

		@Override
		public void begin() throws NotSupportedException, SystemException {
			this.transactionManager.begin();
		}

		@Override
		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
			this.transactionManager.commit();
		}

		@Override
		public void rollback() throws SecurityException, SystemException {
			this.transactionManager.rollback();
		}

		@Override
		public void setRollbackOnly() throws SystemException {
			this.transactionManager.setRollbackOnly();
		}

		@Override
		public int getStatus() throws SystemException {
			return this.transactionManager.getStatus();
		}

		@Override
		public void setTransactionTimeout(int timeout) throws SystemException {
			this.transactionManager.setTransactionTimeout(timeout);
		}

		@Override
		public String toString() {
			return "UserTransactionAdapter [" + this.transactionManager + "]";
		}
	}

	/**
	 * Hands the JTA completion of an outer transaction on to our synchronizations.
	 */
	private static class JtaAfterCompletionSynchronization implements Synchronization {

		private final List<TransactionSynchronization> synchronizations;

		JtaAfterCompletionSynchronization(List<TransactionSynchronization> synchronizations) {
			this.synchronizations = synchronizations;
		}

		/**
		 * Nothing happens before completion; all work here waits for the outcome.
		 */
		@Override
		public void beforeCompletion() {
		}

		@Override
		public void afterCompletion(int status) {
			// JTA status codes are mapped to the framework's: COMMITTED runs afterCommit on each
			// synchronization and then completion as committed, ROLLEDBACK maps to rolled back,
			// and any other code to unknown.
			switch (status) {
			case Status.STATUS_COMMITTED:
				for (TransactionSynchronization synchronization : this.synchronizations) {
					try {
						// Each afterCommit is guarded on its own, so a failing synchronization is
						// only logged and neither stops the rest nor skips afterCompletion.
						synchronization.afterCommit();
					} catch (Throwable th) {
						logger.error("TransactionSynchronization.afterCommit threw exception", th);
					}
				}
				invokeAfterCompletion(this.synchronizations, TransactionSynchronization.STATUS_COMMITTED);
				break;
			case Status.STATUS_ROLLEDBACK:
				invokeAfterCompletion(this.synchronizations, TransactionSynchronization.STATUS_ROLLED_BACK);
				break;
			default:
				invokeAfterCompletion(this.synchronizations, TransactionSynchronization.STATUS_UNKNOWN);
			}
		}
	}
}
