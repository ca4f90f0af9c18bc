package bxm.common.util.concurrent.pool;

import bxm.common.util.concurrent.RuntimeExceptionHandler;
import bxm.common.util.concurrent.worker.Worker;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of daemon worker threads. Each task is handed to an idle worker, or to a new one while
 * fewer than maxClients workers are busy. Worker threads take the context class loader of the
 * thread that creates them. All state is guarded by this object's monitor.
 */
public class PooledWorkerSource {

	private static final Logger logger = LoggerFactory.getLogger(PooledWorkerSource.class);

	private final String name;

	/** How long an idle worker waits for a task before it ends, in ms. 0 means forever. */
	private final long idleTimeout;

	private final RuntimeExceptionHandler exceptionHandler;

	/** Idle workers, the most recently used first. */
	private final LinkedList<PooledWorker> idleWorkers = new LinkedList<PooledWorker>();

	private int clientCount;

	private int maxClients;

	private int sequence;

	private boolean destroyed;

	public PooledWorkerSource(String name, int maxClients, long idleTimeout, RuntimeExceptionHandler exceptionHandler) {
		this.name = name;
		this.maxClients = maxClients;
		this.idleTimeout = idleTimeout;
		this.exceptionHandler = exceptionHandler;
	}

	public String getName() {
		return name;
	}

	/** Number of workers running a task. */
	public synchronized int getClientCount() {
		return clientCount;
	}

	/** Maximum number of workers running tasks at the same time. */
	public synchronized void setMaxClients(int maxClients) {
		this.maxClients = maxClients;
		notifyAll();
	}

	/** Starts workers until n are idle. */
	public synchronized void prepare(int n) {
		while (!destroyed && idleWorkers.size() < n) {
			idleWorkers.addLast(startWorker());
		}
	}

	/** Ends idle workers until at most n are left. */
	public synchronized void retain(int n) {
		while (idleWorkers.size() > Math.max(n, 0)) {
			idleWorkers.removeLast().retired = true;
		}
		notifyAll();
	}

	/**
	 * Hands the task to a worker. With wait, waits until fewer than maxClients workers are busy;
	 * without, returns null at once when none is free.
	 */
	public synchronized Worker execute(Runnable task, boolean wait) throws InterruptedException {
		while (!destroyed && clientCount >= maxClients) {
			if (!wait) {
				return null;
			}
			wait();
		}
		if (destroyed) {
			throw new IllegalStateException("worker source [" + name + "] is destroyed.");
		}
		PooledWorker worker = idleWorkers.isEmpty() ? startWorker() : idleWorkers.removeFirst();
		worker.task = task;
		clientCount++;
		notifyAll();
		return worker;
	}

	/**
	 * Waits at most timeout ms until fewer than maxClients workers are busy, and tells whether
	 * that is so.
	 */
	public synchronized boolean waitForClient(long timeout) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeout;
		long rest = timeout;
		while (!destroyed && clientCount >= maxClients && rest > 0) {
			wait(rest);
			rest = deadline - System.currentTimeMillis();
		}
		return clientCount < maxClients;
	}

	/** Ends every idle worker at once. Busy workers end after their current task. */
	public synchronized void destroy() {
		destroyed = true;
		idleWorkers.clear();
		notifyAll();
	}

	private PooledWorker startWorker() {
		PooledWorker worker = new PooledWorker(name + "-" + (++sequence));
		worker.start();
		return worker;
	}

	/**
	 * Called by a worker thread between tasks. Returns the next task, or null when the worker is
	 * to end.
	 */
	private synchronized Runnable nextTask(PooledWorker worker) {
		if (worker.busy) {
			worker.busy = false;
			clientCount--;
			if (!destroyed) {
				idleWorkers.addFirst(worker);
			}
			notifyAll();
		}
		long idleSince = System.currentTimeMillis();
		while (worker.task == null) {
			if (destroyed || worker.retired) {
				return null;
			}
			long waitTime = 0;
			if (idleTimeout > 0) {
				waitTime = idleTimeout - (System.currentTimeMillis() - idleSince);
				if (waitTime <= 0) {
					idleWorkers.remove(worker);
					return null;
				}
			}
			try {
				wait(waitTime);
			} catch (InterruptedException ie) {
				// An idle worker ignores interrupts meant for its last task.
			}
		}
		// An interrupt left over from the previous task does not reach the next one.
		Thread.interrupted();
		Runnable task = worker.task;
		worker.task = null;
		worker.busy = true;
		return task;
	}

	/** Called when a worker thread ends, also when it was stopped inside a task. */
	private synchronized void exited(PooledWorker worker) {
		if (worker.busy || worker.task != null) {
			clientCount--;
		}
		idleWorkers.remove(worker);
		notifyAll();
	}

	private void handle(RuntimeException re) {
		if (exceptionHandler != null) {
			exceptionHandler.handle(re);
		} else {
			logger.error("task on worker [" + Thread.currentThread().getName() + "] failed.", re);
		}
	}

	private class PooledWorker extends Thread implements Worker {

		/** Assigned task not yet taken. Guarded by the source. */
		private Runnable task;

		/** Running a task. Guarded by the source. */
		private boolean busy;

		/** Removed from the pool by retain. Guarded by the source. */
		private boolean retired;

		PooledWorker(String threadName) {
			super(threadName);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				Runnable next;
				while ((next = nextTask(this)) != null) {
					try {
						next.run();
					} catch (RuntimeException re) {
						handle(re);
					}
				}
			} finally {
				exited(this);
			}
		}
	}
}
