package bxm.common.event.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs tasks on one scheduler thread at the times their triggers give. A task that throws is
 * logged and scheduled again. destroy may be called from inside a running task: that run
 * completes and no further run is scheduled.
 */
public class ScheduledTaskRegistrar {

	private static final Logger logger = LoggerFactory.getLogger(ScheduledTaskRegistrar.class);

	private final List<TriggerTask> triggerTasks = new ArrayList<TriggerTask>();

	private ScheduledThreadPoolExecutor executor;

	private boolean destroyed;

	public synchronized void addTriggerTask(Runnable task, Trigger trigger) {
		triggerTasks.add(new TriggerTask(task, trigger));
	}

	public synchronized void start(ThreadFactory threadFactory) {
		executor = new ScheduledThreadPoolExecutor(1, threadFactory);
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		for (TriggerTask triggerTask : triggerTasks) {
			triggerTask.schedule();
		}
	}

	/** Cancels every pending run and shuts the scheduler down without waiting for a running task. */
	public synchronized void destroy() {
		destroyed = true;
		for (TriggerTask triggerTask : triggerTasks) {
			if (triggerTask.future != null) {
				triggerTask.future.cancel(false);
			}
		}
		if (executor != null) {
			executor.shutdown();
		}
	}

	private class TriggerTask implements Runnable {

		private final Runnable task;

		private final Trigger trigger;

		private long scheduledTime = -1;

		private long completionTime = -1;

		/** Guarded by the registrar. */
		private ScheduledFuture<?> future;

		TriggerTask(Runnable task, Trigger trigger) {
			this.task = task;
			this.trigger = trigger;
		}

		/** Called with the registrar's lock held. */
		void schedule() {
			if (destroyed) {
				return;
			}
			long next = trigger.nextExecutionTime(scheduledTime, completionTime);
			if (next < 0) {
				return;
			}
			scheduledTime = next;
			future = executor.schedule(this, Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		}

		public void run() {
			try {
				task.run();
			} catch (Throwable th) {
				logger.error("scheduled task [" + task + "] failed.", th);
			}
			synchronized (ScheduledTaskRegistrar.this) {
				completionTime = System.currentTimeMillis();
				schedule();
			}
		}
	}
}
