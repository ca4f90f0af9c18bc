package bxm.common.event.scheduling;

/**
 * Decides when a scheduled task runs next.
 */
public interface Trigger {

	/**
	 * The next run time in epoch ms, or -1 for no further run.
	 *
	 * @param lastScheduledTime when the last run was scheduled for, -1 before the first run
	 * @param lastCompletionTime when the last run completed, -1 before the first run
	 */
	long nextExecutionTime(long lastScheduledTime, long lastCompletionTime);
}
