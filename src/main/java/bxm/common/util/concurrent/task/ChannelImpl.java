package bxm.common.util.concurrent.task;

import bxm.common.util.concurrent.channel.BoundedFifoChannelBuffer;
import bxm.common.util.concurrent.channel.ChannelOwner;

/**
 * A blocking channel over a BoundedFifoChannelBuffer. Every access is synchronized on the
 * channel.
 */
public class ChannelImpl implements ChannelOwner {

	private final BoundedFifoChannelBuffer buffer;

	private boolean sinkClosed;

	private boolean closed;

	private ChannelImpl(BoundedFifoChannelBuffer buffer) {
		this.buffer = buffer;
	}

	public static ChannelImpl instance(BoundedFifoChannelBuffer buffer) {
		return new ChannelImpl(buffer);
	}

	public void produce(Object task) throws InterruptedException {
		produce(task, 0);
	}

	/**
	 * Appends a task, waiting at most timeout ms for room; 0 or less waits without limit. Returns
	 * false when no room was found in time.
	 */
	public synchronized boolean produce(Object task, long timeout) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeout;
		while (!sinkClosed && buffer.isFull()) {
			if (timeout <= 0) {
				wait();
			} else {
				long rest = deadline - System.currentTimeMillis();
				if (rest <= 0) {
					return false;
				}
				wait(rest);
			}
		}
		if (sinkClosed) {
			throw new IllegalStateException("channel sink is closed.");
		}
		buffer.add(task);
		notifyAll();
		return true;
	}

	public synchronized Object consume(long timeout) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeout;
		while (closed || buffer.isEmpty()) {
			long rest = deadline - System.currentTimeMillis();
			if (rest <= 0) {
				return null;
			}
			wait(rest);
		}
		Object task = buffer.remove();
		notifyAll();
		return task;
	}

	public synchronized void closeSink() {
		sinkClosed = true;
		notifyAll();
	}

	public synchronized void close() {
		sinkClosed = true;
		closed = true;
		notifyAll();
	}

	public synchronized int enqueueSize() {
		return buffer.size();
	}

	/** A snapshot of the queued tasks, oldest first. */
	public synchronized Object[] getBufferedTasks() {
		return buffer.toArray();
	}
}
