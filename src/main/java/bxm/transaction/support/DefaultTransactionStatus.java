/*
 * Records how a transaction scope was opened, using fixed fields: the transaction object, whether
 * it was begun here, synchronization, read-only, and suspended resources. Alongside these it keeps
 * mutable rollback-only, completed and held-savepoint state. Rollback-only merges a local flag
 * with the flag of the transaction object, when that object is a SmartTransactionObject. Every
 * savepoint call is delegated to the transaction object, which must implement SavepointManager.
 */
package bxm.transaction.support;

import bxm.transaction.CannotCreateTransactionException;
import bxm.transaction.IllegalTransactionStateException;
import bxm.transaction.SavepointManager;
import bxm.transaction.TransactionException;
import bxm.transaction.TransactionStatus;

/**
 * Status handed out by the platform transaction managers. The transaction object is whatever the
 * manager uses internally (null for a scope without a transaction).
 */
public class DefaultTransactionStatus implements TransactionStatus {

	private final Object transaction;

	/**
	 * This flag only counts when a transaction object is present; see isNewTransaction.
	 */
	private final boolean newTransaction;

	private final boolean newSynchronization;

	private final boolean readOnly;

	/**
	 * Opaque here; it is only handed back through getSuspendedResources.
	 */
	private final Object suspendedResources;

	private boolean rollbackOnly = false;

	private boolean completed = false;

	/**
	 * The savepoint kept by createAndHoldSavepoint, or null when none is held. Only the
	 * held-savepoint methods set or clear it.
	 */
	private Object savepoint;

	public DefaultTransactionStatus(Object transaction, boolean newTransaction, boolean newSynchronization, boolean readOnly,
			Object suspendedResources) {
		this.transaction = transaction;
		this.newTransaction = newTransaction;
		this.newSynchronization = newSynchronization;
		this.readOnly = readOnly;
		this.suspendedResources = suspendedResources;
	}

	public Object getTransaction() {
		return this.transaction;
	}

	public boolean hasTransaction() {
		return this.transaction != null;
	}

	@Override
	public boolean isNewTransaction() {
		// A status without a transaction object is never new. For example, constructing it with
		// (null, true, ...) still gives false.
		return hasTransaction() && this.newTransaction;
	}

	public boolean isNewSynchronization() {
		return this.newSynchronization;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public Object getSuspendedResources() {
		return this.suspendedResources;
	}

	@Override
	public void setRollbackOnly() {
		this.rollbackOnly = true;
	}

	/**
	 * Rollback-only set on this status, as opposed to the shared transaction.
	 */
	public boolean isLocalRollbackOnly() {
		return this.rollbackOnly;
	}

	/**
	 * Rollback-only set on the underlying transaction, e.g. by a participant that rolled back.
	 */
	public boolean isGlobalRollbackOnly() {
		// Returns false for a null transaction object or any other type.
		return (this.transaction instanceof SmartTransactionObject) && ((SmartTransactionObject) this.transaction).isRollbackOnly();
	}

	@Override
	public boolean isRollbackOnly() {
		// Example: the local flag is false, but the SmartTransactionObject reports rollback-only,
		// so the result is true.
		return isLocalRollbackOnly() || isGlobalRollbackOnly();
	}

	@Override
	public void flush() {
		// For any other transaction object this does nothing.
		if (this.transaction instanceof SmartTransactionObject) {
			((SmartTransactionObject) this.transaction).flush();
		}
	}

	public void setCompleted() {
		this.completed = true;
	}

	@Override
	public boolean isCompleted() {
		return this.completed;
	}

	@Override
	public boolean hasSavepoint() {
		return this.savepoint != null;
	}

	public void createAndHoldSavepoint() throws TransactionException {
		// If savepoints are unsupported, getSavepointManager throws before the field is assigned.
		this.savepoint = getSavepointManager().createSavepoint();
	}

	public void rollbackToHeldSavepoint() throws TransactionException {
		if (this.savepoint == null) {
			throw new IllegalTransactionStateException("Cannot roll back to savepoint - no savepoint associated with current transaction");
		}
		// The release follows the rollback. The field is cleared only after both calls succeed, so
		// a failure in either one leaves the savepoint held.
		getSavepointManager().rollbackToSavepoint(this.savepoint);
		getSavepointManager().releaseSavepoint(this.savepoint);
		this.savepoint = null;
	}

	public void releaseHeldSavepoint() throws TransactionException {
		if (this.savepoint == null) {
			throw new IllegalTransactionStateException("Cannot release savepoint - no savepoint associated with current transaction");
		}
		getSavepointManager().releaseSavepoint(this.savepoint);
		this.savepoint = null;
	}

	@Override
	public Object createSavepoint() throws TransactionException {
		// Unlike createAndHoldSavepoint, the savepoint is returned to the caller and is not kept
		// in the field.
		return getSavepointManager().createSavepoint();
	}

	@Override
	public void rollbackToSavepoint(Object savepoint) throws TransactionException {
		getSavepointManager().rollbackToSavepoint(savepoint);
	}

	@Override
	public void releaseSavepoint(Object savepoint) throws TransactionException {
		getSavepointManager().releaseSavepoint(savepoint);
	}

	private SavepointManager getSavepointManager() {
		// instanceof is false for null, so a status without a transaction also throws here.
		if (!(this.transaction instanceof SavepointManager)) {
			throw new CannotCreateTransactionException("Transaction object [" + this.transaction + "] does not support savepoints");
		}
		return (SavepointManager) this.transaction;
	}
}
