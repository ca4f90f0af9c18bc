package bxm.common.util.concurrent;

/**
 * Receives the RuntimeException a task threw on a worker.
 */
public interface RuntimeExceptionHandler {

	void handle(RuntimeException re);
}
