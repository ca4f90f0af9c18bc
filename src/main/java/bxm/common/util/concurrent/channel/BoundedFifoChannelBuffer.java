package bxm.common.util.concurrent.channel;

import java.util.ArrayDeque;

/**
 * A first-in first-out buffer of fixed capacity. It is not synchronized: the channel that owns it
 * guards every access.
 */
public class BoundedFifoChannelBuffer {

	private final int capacity;

	private final ArrayDeque<Object> elements;

	public BoundedFifoChannelBuffer(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("channel buffer capacity must be positive: " + capacity);
		}
		this.capacity = capacity;
		this.elements = new ArrayDeque<Object>(capacity);
	}

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public boolean isFull() {
		return elements.size() >= capacity;
	}

	/** Appends at the tail. The caller checks isFull first. */
	public void add(Object element) {
		if (isFull()) {
			throw new IllegalStateException("channel buffer is full.");
		}
		elements.addLast(element);
	}

	/** Removes from the head, or returns null when empty. */
	public Object remove() {
		return elements.pollFirst();
	}

	/** A snapshot in FIFO order. */
	public Object[] toArray() {
		return elements.toArray();
	}
}
