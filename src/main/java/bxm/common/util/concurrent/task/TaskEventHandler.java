package bxm.common.util.concurrent.task;

/**
 * Callback of a TaskManager event.
 */
public interface TaskEventHandler {

	void handle();
}
