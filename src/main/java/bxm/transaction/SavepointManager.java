/*
 * Creates, rolls back to and releases savepoints, handled as opaque Object tokens.
 */
package bxm.transaction;

public interface SavepointManager {
	
	Object createSavepoint() throws TransactionException;
	
	void rollbackToSavepoint(Object savepoint) throws TransactionException;

	void releaseSavepoint(Object savepoint) throws TransactionException;
}
