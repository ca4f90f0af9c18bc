package bxm.common.util.task;

/**
 * Runs each task on the calling thread before execute returns.
 */
public class SimpleSyncTaskExecutor implements TaskExecutor {

	private static final SimpleSyncTaskExecutor executor = new SimpleSyncTaskExecutor();

	public static SimpleSyncTaskExecutor executor() {
		return executor;
	}

	public void execute(Runnable task) {
		task.run();
	}
}
