package bxm.common.event.scheduling;

import java.util.concurrent.TimeUnit;

/**
 * Runs a task with a fixed delay between the end of one run and the start of the next.
 */
public class PeriodicTrigger implements Trigger {

	private final long periodMillis;

	private final long initialDelayMillis;

	/** Period in ms. The first run also comes one period after start. */
	public PeriodicTrigger(long periodMillis) {
		this(periodMillis, periodMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * The period is in the given unit, the initial delay always in ms: (5, 300000, MINUTES) runs
	 * every 5 minutes, the first time 5 minutes after start.
	 */
	public PeriodicTrigger(long period, long initialDelayMillis, TimeUnit unit) {
		this.periodMillis = unit.toMillis(period);
		this.initialDelayMillis = initialDelayMillis;
	}

	public long nextExecutionTime(long lastScheduledTime, long lastCompletionTime) {
		if (lastCompletionTime < 0) {
			return System.currentTimeMillis() + initialDelayMillis;
		}
		return lastCompletionTime + periodMillis;
	}
}
