/*
 * Runs the life cycle of a transaction for subclasses that control the real resource through the
 * do* hooks. getTransaction chooses the action for the requested propagation and returns a status;
 * commit or rollback is then called once on that status, and a second call is refused. Thread
 * state lives in TransactionSynchronizationManager: the status that opens a synchronization scope
 * records name, isolation, read-only flag and manager class there. suspend saves that state in a
 * SuspendedResourcesHolder, which cleanupAfterCompletion hands back to resume when the inner
 * status completes. Callbacks run in the order beforeCommit, beforeCompletion, afterCommit,
 * afterCompletion.
 */
package bxm.transaction;

import bxm.app.Application;
import bxm.container.ApplicationContextTrace;
import bxm.transaction.support.DefaultTransactionStatus;
import bxm.transaction.support.TransactionSynchronization;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 트랜잭션 매니저의 베이스 클래스. 전파 속성 처리, 일시정지/재개, 동기화 콜백을 담당하고
 * 실제 자원 제어는 하위 클래스의 do* 메소드에 맡긴다.
 * </pre>
 * A class, not an interface: woven code calls getTransaction, commit and rollback with
 * INVOKEVIRTUAL. Synchronization is active only while an actual transaction is.
 */
public abstract class PlatformTransactionManager implements Serializable {

	private static final long serialVersionUID = -2652356286069564151L;

	private static final Logger logger = LoggerFactory.getLogger(PlatformTransactionManager.class);

	/**
	 * Prepares the manager; false means it can not be used.
	 */
	public abstract boolean initialize();

	/**
	 * Returns the current or a new transaction according to the propagation of attrs (REQUIRED
	 * when none is set). A timeout of 0 or less keeps the resource's default.
	 */
	public final TransactionStatus getTransaction(TransactionAttributes attrs) throws TransactionException {
		// A null attrs is treated as the default attributes, so callers may pass nothing.
		if (attrs == null) {
			attrs = TransactionAttributes.defaultTransactionAttributes();
		}
		Propagation propagation = attrs.getPropagationAttribute() != null ? attrs.getPropagationAttribute() : Propagation.REQUIRED;

		// The subclass describes the thread's current state; isExistingTransaction then decides
		// which of the two propagation tables applies.
		Object transaction = doGetTransaction();

		if (isExistingTransaction(transaction)) {
			return handleExistingTransaction(attrs, propagation, transaction);
		}

		switch (propagation) {
		case MANDATORY:
			throw new IllegalTransactionStateException("No existing transaction found for transaction marked with propagation 'mandatory'");
		case REQUIRED:
		case REQUIRES_NEW:
		case NESTED:
			// suspend(null) saves only a synchronization scope opened without a transaction (for
			// example by SUPPORTS), so the new transaction gets a scope of its own; it returns
			// null when nothing is active.
			SuspendedResourcesHolder suspendedResources = suspend(null);
			logger.debug("Creating new transaction with name [{}]", attrs.getName());
			try {
				// If begin fails, the saved scope is restored before the failure is rethrown, so
				// the caller's thread state is as it was.
				return startTransaction(attrs, transaction, suspendedResources);
			} catch (RuntimeException ex) {
				resume(null, suspendedResources);
				throw ex;
			} catch (Error err) {
				resume(null, suspendedResources);
				throw err;
			}
		default:
			// SUPPORTS, NOT_SUPPORTED, NEVER: run without a transaction.
			return new DefaultTransactionStatus(null, true, false, attrs.isReadOnlyAttribute(), null);
		}
	}

	/**
	 * Applies propagation when an outer transaction runs. Example: REQUIRED inside a running
	 * transaction reaches default with newTransaction false, so a later commit skips doCommit and
	 * a later rollback only marks the transaction rollback-only.
	 */
	private TransactionStatus handleExistingTransaction(TransactionAttributes attrs, Propagation propagation, Object transaction)
			throws TransactionException {

		switch (propagation) {
		case NEVER:
			throw new IllegalTransactionStateException("Existing transaction found for transaction marked with propagation 'never'");
		case NOT_SUPPORTED: {
			logger.debug("Suspending current transaction");
			// The status has no transaction and no scope of its own, but it keeps the suspended
			// outer transaction, which cleanupAfterCompletion resumes when this status completes.
			SuspendedResourcesHolder suspendedResources = suspend(transaction);
			return new DefaultTransactionStatus(null, false, false, attrs.isReadOnlyAttribute(), suspendedResources);
		}
		case REQUIRES_NEW: {
			logger.debug("Suspending current transaction, creating new transaction with name [{}]", attrs.getName());
			SuspendedResourcesHolder suspendedResources = suspend(transaction);
			try {
				// doBegin receives the same transaction object whose resources doSuspend has just
				// detached.
				return startTransaction(attrs, transaction, suspendedResources);
			} catch (RuntimeException ex) {
				// If reattaching the outer transaction also fails, the begin failure is only
				// logged and the resume failure is thrown.
				resumeAfterBeginException(transaction, suspendedResources, ex);
				throw ex;
			} catch (Error err) {
				resumeAfterBeginException(transaction, suspendedResources, err);
				throw err;
			}
		}
		case NESTED: {
			if (!useSavepointForNestedTransaction()) {
				throw new CannotCreateTransactionException("Transaction manager [" + getClass().getName() + "] does not allow nested transactions");
			}
			logger.debug("Creating nested transaction with name [{}]", attrs.getName());
			// No suspension and no new scope: commit releases the savepoint held in the outer
			// transaction, and rollback returns to it.
			DefaultTransactionStatus status = new DefaultTransactionStatus(transaction, false, false, attrs.isReadOnlyAttribute(), null);
			status.createAndHoldSavepoint();
			return status;
		}
		default:
			// SUPPORTS, REQUIRED, MANDATORY: take part in the existing transaction. A transaction
			// begun outside the managers gets its own synchronization scope.
			logger.debug("Participating in existing transaction");
			// newSynchronization is requested, but newStatus turns it off when a scope is already
			// active, so only a transaction that was begun outside these managers gets a scope
			// here.
			DefaultTransactionStatus status = newStatus(attrs, transaction, false, true, null);
			prepareSynchronization(status, attrs);
			return status;
		}
	}

	private DefaultTransactionStatus startTransaction(TransactionAttributes attrs, Object transaction, SuspendedResourcesHolder suspendedResources) {
		// newTransaction true makes this status the owner, so processCommit and processRollback
		// call doCommit or doRollback, and cleanup calls doCleanupAfterCompletion.
		DefaultTransactionStatus status = newStatus(attrs, transaction, true, true, suspendedResources);
		// doBegin runs before prepareSynchronization, so a failing begin leaves no scope open and
		// the caller only has to resume.
		doBegin(transaction, attrs);
		prepareSynchronization(status, attrs);
		return status;
	}

	private DefaultTransactionStatus newStatus(TransactionAttributes attrs, Object transaction, boolean newTransaction, boolean newSynchronization,
			Object suspendedResources) {
		// A scope that is already active, such as the outer one when a call participates, is not
		// reopened; such a status then fires no callbacks and leaves clearing the scope to the
		// status that opened it.
		boolean actualNewSynchronization = newSynchronization && !TransactionSynchronizationManager.isSynchronizationActive();
		return new DefaultTransactionStatus(transaction, newTransaction, actualNewSynchronization, attrs.isReadOnlyAttribute(), suspendedResources);
	}

	/**
	 * Opens the synchronization scope of a new transaction and registers the synchronizations
	 * configured for the current application.
	 */
	private void prepareSynchronization(DefaultTransactionStatus status, TransactionAttributes attrs) {
		// Only the status that opens the scope writes thread state.
		if (status.isNewSynchronization()) {
			TransactionSynchronizationManager.setActualTransactionActive(status.hasTransaction());
			// DEFAULT and a missing isolation both store null, so no level is recorded; any other
			// value stores Isolation.value.
			TransactionSynchronizationManager.setCurrentTransactionIsolationLevel(
					attrs.getIsolationAttribute() != null && attrs.getIsolationAttribute() != Isolation.DEFAULT ? attrs.getIsolationAttribute().value() : null);
			TransactionSynchronizationManager.setCurrentTransactionReadOnly(attrs.isReadOnlyAttribute());
			TransactionSynchronizationManager.setCurrentTransactionName(attrs.getName());
			TransactionSynchronizationManager.setCurrentTransactionManagerClass(getManagerClass());
			// The registrations come after initSynchronization so that they land in the new scope.
			TransactionSynchronizationManager.initSynchronization();

			// When there is no current application, or it configures no synchronizations, nothing
			// is registered.
			Application application = ApplicationContextTrace.getCurrentApplication();
			List<TransactionSynchronization> configured = application != null ? application.getTransactionSynchronizations() : null;
			if (configured != null) {
				for (TransactionSynchronization synchronization : configured) {
					TransactionSynchronizationManager.registerSynchronization(synchronization);
				}
			}
		}
	}

	/**
	 * Class recorded as the current manager class of the thread.
	 */
	protected Class<?> getManagerClass() {
		return getClass();
	}

	/**
	 * Commits, or rolls back when the status or its transaction is marked rollback-only; the
	 * latter throws TransactionSystemException for a new transaction, as the commit did not
	 * happen.
	 */
	public final void commit(TransactionStatus status) throws TransactionException {
		// cleanupAfterCompletion marks the status completed, so a second commit or rollback on it
		// is refused here.
		if (status.isCompleted()) {
			throw new IllegalTransactionStateException("Transaction is already completed - do not call commit or rollback more than once per transaction");
		}
		// The cast requires the DefaultTransactionStatus that getTransaction returns.
		DefaultTransactionStatus defStatus = (DefaultTransactionStatus) status;
		// A rollback requested locally is expected, so processRollback throws no exception for it.
		if (defStatus.isLocalRollbackOnly()) {
			logger.debug("Transactional code has requested rollback");
			processRollback(defStatus, false);
			return;
		}
		if (defStatus.isGlobalRollbackOnly()) {
			logger.debug("Global transaction is marked as rollback-only but transactional code requested commit");
			// With unexpected true, an owning status throws TransactionSystemException after
			// rolling back, because the caller asked for a commit.
			processRollback(defStatus, true);
			return;
		}
		processCommit(defStatus);
	}

	private void processCommit(DefaultTransactionStatus status) throws TransactionException {
		try {
			// Records whether beforeCompletion has run, so the catch blocks run it once whether
			// the failure came from beforeCommit or later.
			boolean beforeCompletionInvoked = false;
			try {
				triggerBeforeCommit(status);
				triggerBeforeCompletion(status);
				beforeCompletionInvoked = true;

				// A nested status releases its savepoint instead of committing; a participant does
				// neither and leaves the commit to the owner.
				if (status.hasSavepoint()) {
					status.releaseHeldSavepoint();
				} else if (status.isNewTransaction()) {
					logger.debug("Initiating transaction commit");
					doCommit(status);
				}
			} catch (TransactionException ex) {
				// A TransactionException from a callback or from doCommit reports an unknown
				// outcome and attempts no rollback.
				triggerAfterCompletion(status, TransactionSynchronization.STATUS_UNKNOWN);
				throw ex;
			} catch (RuntimeException ex) {
				if (!beforeCompletionInvoked) {
					triggerBeforeCompletion(status);
				}
				// Other failures, such as a beforeCommit callback throwing, roll the transaction
				// back before the failure is rethrown.
				doRollbackOnCommitException(status, ex);
				throw ex;
			} catch (Error err) {
				if (!beforeCompletionInvoked) {
					triggerBeforeCompletion(status);
				}
				doRollbackOnCommitException(status, err);
				throw err;
			}

			try {
				triggerAfterCommit(status);
			} finally {
				// afterCompletion runs through finally even if an afterCommit callback throws.
				triggerAfterCompletion(status, TransactionSynchronization.STATUS_COMMITTED);
			}
		} finally {
			// Cleanup runs on every path, so the status is completed and any suspended transaction
			// is resumed even when the commit fails.
			cleanupAfterCompletion(status);
		}
	}

	public final void rollback(TransactionStatus status) throws TransactionException {
		if (status.isCompleted()) {
			throw new IllegalTransactionStateException("Transaction is already completed - do not call commit or rollback more than once per transaction");
		}
		// An explicit rollback is expected, so no exception follows it.
		processRollback((DefaultTransactionStatus) status, false);
	}

	private void processRollback(DefaultTransactionStatus status, boolean unexpected) throws TransactionException {
		try {
			// A participant resets this flag below, so the exception is raised by the status that
			// actually rolls back the transaction.
			boolean unexpectedRollback = unexpected;
			try {
				triggerBeforeCompletion(status);

				if (status.hasSavepoint()) {
					logger.debug("Rolling back transaction to savepoint");
					status.rollbackToHeldSavepoint();
				} else if (status.isNewTransaction()) {
					logger.debug("Initiating transaction rollback");
					doRollback(status);
				} else {
					// A participant marks the shared transaction, so its owner rolls back too.
					if (status.hasTransaction()) {
						logger.debug("Participating transaction failed - marking existing transaction as rollback-only");
						doSetRollbackOnly(status);
					}
					unexpectedRollback = false;
				}
			} catch (RuntimeException ex) {
				// A failing rollback reports an unknown outcome to afterCompletion and is
				// rethrown; cleanup still runs.
				triggerAfterCompletion(status, TransactionSynchronization.STATUS_UNKNOWN);
				throw ex;
			} catch (Error err) {
				triggerAfterCompletion(status, TransactionSynchronization.STATUS_UNKNOWN);
				throw err;
			}

			triggerAfterCompletion(status, TransactionSynchronization.STATUS_ROLLED_BACK);

			// Only an owner or nested status with a global rollback-only mark gets here with the
			// flag still set.
			if (unexpectedRollback) {
				throw new TransactionSystemException("Transaction rolled back because it has been marked as rollback-only");
			}
		} finally {
			cleanupAfterCompletion(status);
		}
	}

	/**
	 * After a failed commit, an owner rolls back and a participant marks the transaction
	 * rollback-only. If that step fails too, the commit failure is only logged and the rollback
	 * failure is thrown.
	 */
	private void doRollbackOnCommitException(DefaultTransactionStatus status, Throwable ex) throws TransactionException {
		try {
			if (status.isNewTransaction()) {
				logger.debug("Initiating transaction rollback after commit exception", ex);
				doRollback(status);
			} else if (status.hasTransaction()) {
				doSetRollbackOnly(status);
			}
		} catch (RuntimeException rbex) {
			logger.error("Commit exception overridden by rollback exception", ex);
			triggerAfterCompletion(status, TransactionSynchronization.STATUS_UNKNOWN);
			throw rbex;
		} catch (Error rberr) {
			logger.error("Commit exception overridden by rollback exception", ex);
			triggerAfterCompletion(status, TransactionSynchronization.STATUS_UNKNOWN);
			throw rberr;
		}
		// Reached only when the rollback or the mark succeeded.
		triggerAfterCompletion(status, TransactionSynchronization.STATUS_ROLLED_BACK);
	}

	// ------------------------------------------------------------------ suspension

	private SuspendedResourcesHolder suspend(Object transaction) throws TransactionException {
		// Three cases: an active scope is saved with its thread state and cleared; a transaction
		// without a scope only has its resources detached; with neither, null means there is
		// nothing to resume.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			// Synchronizations are detached before doSuspend, so the catch can put them back if
			// doSuspend fails.
			List<TransactionSynchronization> suspendedSynchronizations = doSuspendSynchronization();
			try {
				Object suspendedResources = null;
				if (transaction != null) {
					suspendedResources = doSuspend(transaction);
				}
				String name = TransactionSynchronizationManager.getCurrentTransactionName();
				boolean readOnly = TransactionSynchronizationManager.isCurrentTransactionReadOnly();
				Integer isolationLevel = TransactionSynchronizationManager.getCurrentTransactionIsolationLevel();
				boolean wasActive = TransactionSynchronizationManager.isActualTransactionActive();
				Class<?> managerClass = TransactionSynchronizationManager.getCurrentTransactionManagerClass();
				// Clearing empties the thread state so the next begin starts fresh; the holder
				// keeps the values for resume.
				TransactionSynchronizationManager.clear();
				return new SuspendedResourcesHolder(suspendedResources, suspendedSynchronizations, name, readOnly, isolationLevel, wasActive, managerClass);
			} catch (RuntimeException ex) {
				doResumeSynchronization(suspendedSynchronizations);
				throw ex;
			} catch (Error err) {
				doResumeSynchronization(suspendedSynchronizations);
				throw err;
			}
		} else if (transaction != null) {
			Object suspendedResources = doSuspend(transaction);
			return new SuspendedResourcesHolder(suspendedResources, null, null, false, null, false, null);
		} else {
			return null;
		}
	}

	/**
	 * Reverses suspend: reattaches the resources, then restores thread state and re-registers the
	 * synchronizations. A null holder, which suspend returns when nothing was active, does
	 * nothing.
	 */
	private void resume(Object transaction, SuspendedResourcesHolder resourcesHolder) throws TransactionException {
		if (resourcesHolder != null) {
			if (resourcesHolder.suspendedResources != null) {
				doResume(transaction, resourcesHolder.suspendedResources);
			}
			List<TransactionSynchronization> suspendedSynchronizations = resourcesHolder.suspendedSynchronizations;
			if (suspendedSynchronizations != null) {
				// Thread state is restored only when suspend saved a scope; a holder made without
				// one has null synchronizations and leaves the thread alone.
				TransactionSynchronizationManager.setActualTransactionActive(resourcesHolder.wasActive);
				TransactionSynchronizationManager.setCurrentTransactionIsolationLevel(resourcesHolder.isolationLevel);
				TransactionSynchronizationManager.setCurrentTransactionReadOnly(resourcesHolder.readOnly);
				TransactionSynchronizationManager.setCurrentTransactionName(resourcesHolder.name);
				TransactionSynchronizationManager.setCurrentTransactionManagerClass(resourcesHolder.managerClass);
				doResumeSynchronization(suspendedSynchronizations);
			}
		}
	}

	private void resumeAfterBeginException(Object transaction, SuspendedResourcesHolder suspendedResources, Throwable beginEx) {
		try {
			resume(transaction, suspendedResources);
		} catch (RuntimeException resumeEx) {
			logger.error("Inner transaction begin exception overridden by outer transaction resume exception", beginEx);
			throw resumeEx;
		} catch (Error resumeErr) {
			logger.error("Inner transaction begin exception overridden by outer transaction resume exception", beginEx);
			throw resumeErr;
		}
	}

	/**
	 * Each synchronization is told to suspend before the scope is cleared; the returned list is
	 * what doResumeSynchronization registers again later.
	 */
	private List<TransactionSynchronization> doSuspendSynchronization() {
		List<TransactionSynchronization> suspendedSynchronizations = TransactionSynchronizationManager.getSynchronizations();
		for (TransactionSynchronization synchronization : suspendedSynchronizations) {
			synchronization.suspend();
		}
		TransactionSynchronizationManager.clearSynchronization();
		return suspendedSynchronizations;
	}

	private void doResumeSynchronization(List<TransactionSynchronization> suspendedSynchronizations) {
		// A new scope is opened first; each synchronization is then told to resume and registered
		// again, in the saved order.
		TransactionSynchronizationManager.initSynchronization();
		for (TransactionSynchronization synchronization : suspendedSynchronizations) {
			synchronization.resume();
			TransactionSynchronizationManager.registerSynchronization(synchronization);
		}
	}

	// ------------------------------------------------------------------ synchronization callbacks

	private void triggerBeforeCommit(DefaultTransactionStatus status) {
		// Callbacks run only for the status that opened the scope; a participant leaves them to
		// that status.
		if (status.isNewSynchronization()) {
			for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
				// Exceptions from beforeCommit are not caught here, so they abort the commit, and
				// processCommit rolls back.
				synchronization.beforeCommit(status.isReadOnly());
			}
		}
	}

	private void triggerBeforeCompletion(DefaultTransactionStatus status) {
		if (status.isNewSynchronization()) {
			for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
				try {
					// Failures are logged and swallowed, so every synchronization gets its call
					// and the commit or rollback goes on.
					synchronization.beforeCompletion();
				} catch (Throwable th) {
					logger.error("TransactionSynchronization.beforeCompletion threw exception", th);
				}
			}
		}
	}

	private void triggerAfterCommit(DefaultTransactionStatus status) {
		// For a transaction begun elsewhere, afterCommit waits for that transaction's commit.
		if (status.isNewSynchronization() && (!status.hasTransaction() || status.isNewTransaction())) {
			for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
				synchronization.afterCommit();
			}
		}
	}

	private void triggerAfterCompletion(DefaultTransactionStatus status, int completionStatus) {
		// The first call clears the scope, so a second call for the same status finds nothing
		// active and does nothing; each synchronization therefore gets afterCompletion at most
		// once from it.
		if (status.isNewSynchronization() && TransactionSynchronizationManager.isSynchronizationActive()) {
			List<TransactionSynchronization> synchronizations = TransactionSynchronizationManager.getSynchronizations();
			TransactionSynchronizationManager.clearSynchronization();
			// A status with no transaction, or one that owns its transaction, can report the final
			// outcome now; otherwise the outcome belongs to a transaction begun elsewhere.
			if (!status.hasTransaction() || status.isNewTransaction()) {
				invokeAfterCompletion(synchronizations, completionStatus);
			} else if (!synchronizations.isEmpty()) {
				// The transaction belongs to someone else and completes later.
				registerAfterCompletionWithExistingTransaction(status.getTransaction(), synchronizations);
			}
		}
	}

	/**
	 * Each callback is isolated: one that throws is logged, and the rest still run. A null list
	 * does nothing.
	 */
	protected static void invokeAfterCompletion(List<TransactionSynchronization> synchronizations, int completionStatus) {
		if (synchronizations != null) {
			for (TransactionSynchronization synchronization : synchronizations) {
				try {
					synchronization.afterCompletion(completionStatus);
				} catch (Throwable th) {
					logger.error("TransactionSynchronization.afterCompletion threw exception", th);
				}
			}
		}
	}

	/**
	 * Flushes the synchronizations of the current transaction; for the flush of the transaction
	 * objects.
	 */
	protected static void flushSynchronizations() {
		// flush is called only while a scope is active; with none, nothing happens.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
				synchronization.flush();
			}
		}
	}

	private void cleanupAfterCompletion(DefaultTransactionStatus status) {
		// The status is marked completed first, so any later commit or rollback is refused even if
		// a later step throws.
		status.setCompleted();
		if (status.isNewSynchronization()) {
			// Only the status that opened the scope closes it; a participant leaves the outer
			// scope intact.
			TransactionSynchronizationManager.clear();
		}
		if (status.isNewTransaction()) {
			doCleanupAfterCompletion(status.getTransaction());
		}
		if (status.getSuspendedResources() != null) {
			logger.debug("Resuming suspended transaction after completion of inner transaction");
			// A status without a transaction, such as one from NOT_SUPPORTED, resumes with null.
			Object transaction = status.hasTransaction() ? status.getTransaction() : null;
			resume(transaction, (SuspendedResourcesHolder) status.getSuspendedResources());
		}
	}

	// ------------------------------------------------------------------ template methods

	/**
	 * Transaction object for the current state of the thread; never null.
	 */
	protected abstract Object doGetTransaction() throws TransactionException;

	/**
	 * True selects handleExistingTransaction; false lets getTransaction begin a new transaction or
	 * run without one.
	 */
	protected abstract boolean isExistingTransaction(Object transaction) throws TransactionException;

	/**
	 * Begins a new transaction with the attributes' isolation, readOnly and timeout.
	 */
	protected abstract void doBegin(Object transaction, TransactionAttributes attrs) throws TransactionException;

	/**
	 * By default suspension is refused, so NOT_SUPPORTED and REQUIRES_NEW inside a transaction
	 * fail unless a subclass overrides this; the returned object is later passed to doResume.
	 */
	protected Object doSuspend(Object transaction) throws TransactionException {
		throw new TransactionSuspensionNotSupportedException("Transaction manager [" + getClass().getName() + "] does not support transaction suspension");
	}

	/**
	 * Receives what doSuspend returned, and is called only when that object is not null.
	 */
	protected void doResume(Object transaction, Object suspendedResources) throws TransactionException {
		throw new TransactionSuspensionNotSupportedException("Transaction manager [" + getClass().getName() + "] does not support transaction suspension");
	}

	/**
	 * Called only for a status that owns its transaction and holds no savepoint.
	 */
	protected abstract void doCommit(DefaultTransactionStatus status) throws TransactionException;

	/**
	 * Called for an owning status without a savepoint: on an explicit rollback, on a commit marked
	 * rollback-only, or after a failed commit.
	 */
	protected abstract void doRollback(DefaultTransactionStatus status) throws TransactionException;

	/**
	 * Reached when a participant rolls back or when its commit fails.
	 */
	protected void doSetRollbackOnly(DefaultTransactionStatus status) throws TransactionException {
		throw new IllegalTransactionStateException("Participating in existing transactions is not supported - when 'isExistingTransaction' "
				+ "returns true, appropriate 'doSetRollbackOnly' behavior must be provided");
	}

	/**
	 * NESTED runs on a savepoint of the existing transaction; false refuses NESTED inside a
	 * transaction.
	 */
	protected boolean useSavepointForNestedTransaction() {
		return true;
	}

	/**
	 * Called when synchronizations of a transaction this manager did not begin must wait for its
	 * completion. By default they are told at once that the outcome is unknown.
	 */
	protected void registerAfterCompletionWithExistingTransaction(Object transaction, List<TransactionSynchronization> synchronizations)
			throws TransactionException {
		logger.debug("Cannot register synchronizations with existing transaction - invoking afterCompletion callbacks immediately");
		invokeAfterCompletion(synchronizations, TransactionSynchronization.STATUS_UNKNOWN);
	}

	/**
	 * Hook for an owning status after commit or rollback; by default it does nothing.
	 */
	protected void doCleanupAfterCompletion(Object transaction) {
	}

	/**
	 * What suspend hands back to resume.
	 */
	private static final class SuspendedResourcesHolder {

		/**
		 * What doSuspend returned; null when suspend had no transaction to detach.
		 */
		private final Object suspendedResources;

		/**
		 * Null when no scope was active, which tells resume to skip restoring thread state.
		 */
		private final List<TransactionSynchronization> suspendedSynchronizations;

		/**
		 * This field and the four below hold thread state captured before clear, and resume writes
		 * them back.
		 */
		private final String name;

		private final boolean readOnly;

		private final Integer isolationLevel;

		private final boolean wasActive;

		private final Class<?> managerClass;

		private SuspendedResourcesHolder(Object suspendedResources, List<TransactionSynchronization> suspendedSynchronizations, String name,
				boolean readOnly, Integer isolationLevel, boolean wasActive, Class<?> managerClass) {
			this.suspendedResources = suspendedResources;
			this.suspendedSynchronizations = suspendedSynchronizations;
			this.name = name;
			this.readOnly = readOnly;
			this.isolationLevel = isolationLevel;
			this.wasActive = wasActive;
			this.managerClass = managerClass;
		}
	}
}
