package bxm.common.util.concurrent.task;

import bxm.common.util.concurrent.NamedExecutors;
import bxm.common.util.concurrent.channel.ChannelOwner;
import bxm.common.util.concurrent.pool.PooledWorkerSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes tasks from a channel on its own daemon thread and runs each on a worker of the source,
 * so up to the source's maxClients tasks run at the same time. In wait mode an empty channel is
 * waited on; in immediate mode the manager stops at the first empty look and fires its no-task
 * handler.
 */
public class TaskManager {

	private static final Logger logger = LoggerFactory.getLogger(TaskManager.class);

	/** How often, in ms, a waiting manager looks at its mode again while the channel is empty. */
	private static final long POLL_INTERVAL = 500L;

	private final PooledWorkerSource source;

	private volatile boolean immediate;

	private volatile boolean destroyed;

	private volatile TaskEventHandler noTaskHandler;

	private Thread dispatcher;

	public TaskManager(PooledWorkerSource source) {
		this.source = source;
	}

	/** An empty channel is waited on. */
	public void setWait() {
		this.immediate = false;
	}

	/** The manager stops once the channel is empty. */
	public void setImmediate() {
		this.immediate = true;
	}

	/** Called once when the manager stops because the channel has no more tasks. */
	public void onNoTask(TaskEventHandler handler) {
		this.noTaskHandler = handler;
	}

	public synchronized void start(final ChannelOwner channel) {
		dispatcher = NamedExecutors.newPrivilegedThread(new Runnable() {
			public void run() {
				dispatch(channel);
			}
		}, source.getName() + "_TaskManager", true);
		dispatcher.start();
	}

	/** Stops the manager and the workers of its source. Running tasks are not waited for. */
	public synchronized void destroy() {
		destroyed = true;
		if (dispatcher != null) {
			dispatcher.interrupt();
		}
		source.destroy();
	}

	private void dispatch(ChannelOwner channel) {
		while (!destroyed) {
			Object task;
			try {
				// A task is taken only when a worker is free, so the channel alone holds the
				// waiting tasks.
				if (!source.waitForClient(POLL_INTERVAL)) {
					continue;
				}
				task = channel.consume(immediate ? 0 : POLL_INTERVAL);
				if (task == null) {
					if (immediate) {
						break;
					}
					continue;
				}
				source.execute((Runnable) task, true);
			} catch (InterruptedException ie) {
				// destroy interrupts; the loop condition decides
			} catch (RuntimeException re) {
				if (destroyed) {
					break;
				}
				logger.error("task manager [" + source.getName() + "] failed to dispatch a task.", re);
			}
		}
		TaskEventHandler handler = noTaskHandler;
		if (!destroyed && handler != null) {
			handler.handle();
		}
	}
}
