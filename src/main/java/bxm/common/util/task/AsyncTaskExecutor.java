package bxm.common.util.task;

import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.worker.Worker;

/**
 * Runs tasks on pooled workers.
 */
public interface AsyncTaskExecutor {

	/** Runs the task now on a free worker and returns that worker, or fails when none is free. */
	Worker executeImmediate(Runnable task) throws ResourceNotAvailableException;

	/**
	 * Queues the task, waiting at most timeout ms for room in the queue. A timeout of 0 or less
	 * waits without limit.
	 */
	void execute(Runnable task, long timeout) throws ResourceTimedOutException;

	/** Stops the workers. Queued tasks are dropped; running tasks finish. */
	void close();
}
