package bxm.common.util.concurrent.worker;

/**
 * A pooled thread that runs tasks. The threads of the worker pools implement this, so inside a
 * task Thread.currentThread() is the Worker running it.
 */
public interface Worker {

	void interrupt();

	/** Stops the worker thread at once, abandoning the task it runs. */
	void stop();
}
