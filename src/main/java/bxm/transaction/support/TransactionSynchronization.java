package bxm.transaction.support;

/**
 * Callbacks around the completion of a transaction. Registered per transaction with
 * {@link TransactionSynchronizationManager#registerSynchronization(TransactionSynchronization)};
 * the synchronizations configured for the framework instance are registered for every new
 * transaction begun while an application is bound to the thread.
 */
public interface TransactionSynchronization {

	/** afterCompletion status: the transaction committed. */
	int STATUS_COMMITTED = 0;

	/** afterCompletion status: the transaction rolled back. */
	int STATUS_ROLLED_BACK = 1;

	/** afterCompletion status: the outcome is not known (heuristic or system failure). */
	int STATUS_UNKNOWN = 2;

	/**
	 * 트랜잭션이 일시정지될 때 호출된다. 바인딩한 자원이 있으면 해제한다.
	 */
	default void suspend() {
	}

	/**
	 * 일시정지된 트랜잭션이 재개될 때 호출된다.
	 */
	default void resume() {
	}

	/**
	 * 보류 중인 작업을 자원에 반영한다.
	 */
	default void flush() {
	}

	/**
	 * Called before commit, before beforeCompletion. An exception here rolls the transaction back.
	 */
	default void beforeCommit(boolean readOnly) {
	}

	/**
	 * Called before commit or rollback.
	 */
	default void beforeCompletion() {
	}

	/**
	 * Called after a successful commit.
	 */
	default void afterCommit() {
	}

	/**
	 * Called after commit or rollback with one of the STATUS_ constants.
	 */
	default void afterCompletion(int status) {
	}
}
