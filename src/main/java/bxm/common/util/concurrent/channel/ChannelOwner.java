package bxm.common.util.concurrent.channel;

/**
 * A bounded task channel between producers and a consuming task manager. Closing the sink stops
 * producers while queued tasks are still handed out; closing the channel stops both ends.
 */
public interface ChannelOwner {

	/** Appends a task, waiting while the channel is full. Fails once the sink is closed. */
	void produce(Object task) throws InterruptedException;

	/**
	 * Takes the oldest task, waiting at most timeout ms for one. Returns null when none arrives,
	 * and always once the channel is closed.
	 */
	Object consume(long timeout) throws InterruptedException;

	/** Stops accepting tasks. Queued tasks are still consumed. */
	void closeSink();

	/** Stops both ends. Queued tasks are no longer handed out. */
	void close();

	/** Number of tasks currently queued. */
	int enqueueSize();
}
