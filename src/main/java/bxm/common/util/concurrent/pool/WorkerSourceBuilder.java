package bxm.common.util.concurrent.pool;

import bxm.common.util.concurrent.RuntimeExceptionHandler;
import bxm.common.util.concurrent.task.TaskManager;

/**
 * Builds worker pools and the task managers that feed them.
 */
public final class WorkerSourceBuilder {

	private WorkerSourceBuilder() {}

	/**
	 * A pool that starts initialSize idle workers and runs at most maxSize tasks at once. Idle
	 * workers stay until retained away or destroyed. A task's RuntimeException goes to the handler.
	 */
	public static PooledWorkerSource buildWorkerPool(String name, int initialSize, int maxSize, RuntimeExceptionHandler handler) {
		PooledWorkerSource source = new PooledWorkerSource(name, maxSize, 0, handler);
		source.prepare(initialSize);
		return source;
	}

	/** A task manager that runs the tasks of its channel concurrently on the source's workers. */
	public static TaskManager buildConcurrentTaskManager(PooledWorkerSource source) {
		return new TaskManager(source);
	}
}
