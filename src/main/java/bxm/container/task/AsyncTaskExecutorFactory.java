/*
 * Keeps one process-wide AsyncTaskExecutor, built in the static initializer or lazily after a
 * close, whose pool and queue sizes come from system properties. Every submitted Runnable is
 * wrapped so that, after it finishes or throws, the worker thread's current application, local
 * context and both MDCs are cleared before the pooled thread takes another task.
 * closeAsyncTaskExecutor closes the delegate and drops it, and the next get builds a fresh one.
 */
package bxm.container.task;

import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.worker.Worker;
import bxm.common.util.task.AsyncTaskExecutor;
import bxm.common.util.task.ManagedAsyncTaskExecutor;
import bxm.container.ApplicationContextTrace;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncTaskExecutorFactory {

	private static Logger logger					= LoggerFactory.getLogger(AsyncTaskExecutorFactory.class);
	
	private static final String ASYNCTASKEXECUTOR_WORKERPOOL	= "asyncTaskExecutor.workerpool";
	private static final String ASYNCTASKEXECUTOR_TASKQUEUE		= "asyncTaskExecutor.taskqueue";
	/**
	 * Volatile so the unsynchronized null check in getAsyncTaskExecutor sees a fully assigned
	 * executor; the synchronized build rechecks it under the class lock.
	 */
	private static volatile AsyncTaskExecutor executor;

	static {
		if(executor == null) {
			buildAsyncTaskExecutor();
		}
	}
	
	private static synchronized void buildAsyncTaskExecutor() {
		if(executor != null) {
			return;
		}
		// Defaults are 10 workers and a queue of 5; for example asyncTaskExecutor.workerpool=20
		// gives 20 workers, while a non-digit value keeps 10.
		int		workerPoolSize		= 10;
		int		taskQueueSize		= 5;
		String	propertyValue		= null;
		
		if( StringUtils.isDigit((propertyValue=System.getProperty(ASYNCTASKEXECUTOR_WORKERPOOL))) ) {
			try {
				// A digit string too large for an int makes parseInt throw, and the default stays.
				workerPoolSize	= Integer.parseInt(propertyValue);
			} catch(NumberFormatException nfe) {}
		}
		
		if( StringUtils.isDigit((propertyValue=System.getProperty(ASYNCTASKEXECUTOR_TASKQUEUE))) ) {
			try {
				taskQueueSize	= Integer.parseInt(propertyValue);
			} catch(NumberFormatException nfe) {}
		}
		
		final AsyncTaskExecutor delegate = ManagedAsyncTaskExecutor.queuedConcurrentExecutor (
				"AsyncTaskExecutor", workerPoolSize, taskQueueSize, Long.MAX_VALUE, 2, null);
		
		executor = new AsyncTaskExecutor() {
			
			@Override
			public Worker executeImmediate(final Runnable runnable) throws ResourceNotAvailableException {
				return delegate.executeImmediate(new Runnable() {
					public void run() {
						try {
							runnable.run();
						} 
						finally {
							// Cleared in finally so even a throwing task leaves no per-thread
							// state for the next task on this worker.
							ApplicationContextTrace.setCurrentApplication(null);
							ContextTrace.setLocalContext(null);
							MDC.clear();
							org.slf4j.MDC.clear();
						}
					}	
				});
			}
			
			@Override
			public void execute(final Runnable runnable, long timeout) throws ResourceTimedOutException {
				delegate.execute(new Runnable() {
					public void run() {
						try {
							runnable.run();
						} 
						finally {
							// Like executeImmediate, this path also clears both the log4j and
							// SLF4J MDC.
							ApplicationContextTrace.setCurrentApplication(null);
							ContextTrace.setLocalContext(null);
							MDC.clear();
							org.slf4j.MDC.clear();
						}
					}
				}, timeout);
			}

			@Override
			public void close() {
				delegate.close();
			}
		}; 
		
		logger.info("async task executor is prepared. this executor will wait for task infinitely.");
	}
	
	public static synchronized void closeAsyncTaskExecutor() {
		if(executor!=null)
			executor.close();
		// Dropped, so the next getAsyncTaskExecutor builds a new one.
		executor = null;
		logger.info("async task executor is closed.");
	}
	
	public static AsyncTaskExecutor getAsyncTaskExecutor() {
		if(executor==null)
			buildAsyncTaskExecutor();
		return executor;
	}

}
