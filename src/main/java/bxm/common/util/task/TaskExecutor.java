package bxm.common.util.task;

/**
 * Runs a task.
 */
public interface TaskExecutor {

	void execute(Runnable task);
}
