/*
 * Counts a batch's unfinished deferred tasks; release decrements and notifies one waiter when the
 * count reaches zero, while releaseAll zeroes it and notifies.
 */
package bxm.deferred;

public class DeferredProcessorMonitor {
	
	private volatile int currentTasks;
	
	DeferredProcessorMonitor(int count) {
		this.currentTasks	= count;
	}
	
	synchronized void setCurrentTasks(int count) {
		currentTasks	= count;
	}
	
	synchronized int getCurrentTasks() {
		return currentTasks;
	}
	
	synchronized void release() {
		if(--currentTasks==0) {
			notify();
		}
	}
	
	synchronized void releaseAll() {
		currentTasks	= 0;
		
		notify();
	}
}
