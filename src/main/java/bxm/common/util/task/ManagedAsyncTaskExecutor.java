package bxm.common.util.task;

import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.RuntimeExceptionHandler;
import bxm.common.util.concurrent.channel.BoundedFifoChannelBuffer;
import bxm.common.util.concurrent.pool.PooledWorkerSource;
import bxm.common.util.concurrent.task.ChannelImpl;
import bxm.common.util.concurrent.task.TaskManager;
import bxm.common.util.concurrent.worker.Worker;

/**
 * An AsyncTaskExecutor over a worker pool fed from a bounded queue.
 */
public class ManagedAsyncTaskExecutor implements AsyncTaskExecutor {

	private final PooledWorkerSource source;

	private final ChannelImpl channel;

	private final TaskManager taskManager;

	private ManagedAsyncTaskExecutor(String name, int maxWorkers, int queueSize, long idleWait, int preparedWorkers,
			RuntimeExceptionHandler handler) {
		this.source = new PooledWorkerSource(name, maxWorkers, idleWait, handler);
		this.source.prepare(Math.min(preparedWorkers, maxWorkers));
		this.channel = ChannelImpl.instance(new BoundedFifoChannelBuffer(queueSize));
		this.taskManager = new TaskManager(source);
		this.taskManager.setWait();
		this.taskManager.start(channel);
	}

	/**
	 * An executor running at most maxWorkers tasks at once, with queueSize more waiting.
	 *
	 * @param name thread name prefix
	 * @param maxWorkers maximum number of concurrently running tasks
	 * @param queueSize capacity of the task queue
	 * @param idleWait ms an idle worker waits for a task before it ends
	 * @param preparedWorkers workers started at once, at most maxWorkers
	 * @param handler receives the RuntimeExceptions of tasks; null logs them
	 */
	public static AsyncTaskExecutor queuedConcurrentExecutor(String name, int maxWorkers, int queueSize, long idleWait,
			int preparedWorkers, RuntimeExceptionHandler handler) {
		return new ManagedAsyncTaskExecutor(name, maxWorkers, queueSize, idleWait, preparedWorkers, handler);
	}

	public Worker executeImmediate(Runnable task) throws ResourceNotAvailableException {
		Worker worker = null;
		try {
			worker = source.execute(task, false);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		if (worker == null) {
			throw new ResourceNotAvailableException("no free worker in [" + source.getName() + "].");
		}
		return worker;
	}

	public void execute(Runnable task, long timeout) throws ResourceTimedOutException {
		boolean queued = false;
		try {
			queued = channel.produce(task, timeout);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		if (!queued) {
			throw new ResourceTimedOutException("task can not be queued to [" + source.getName() + "] within " + timeout + " ms.");
		}
	}

	public void close() {
		channel.close();
		taskManager.destroy();
	}
}
