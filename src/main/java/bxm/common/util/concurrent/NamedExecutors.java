package bxm.common.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates named threads that take the context class loader of the thread that asked for them.
 */
public final class NamedExecutors {

	private NamedExecutors() {}

	/**
	 * An unstarted thread with the given name, running the task with the caller's context class
	 * loader.
	 */
	public static Thread newPrivilegedThread(Runnable task, String name, boolean daemon) {
		Thread th = new Thread(task, name);
		th.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		th.setDaemon(daemon);
		return th;
	}

	/**
	 * A factory of non-daemon threads named name-1, name-2, ... The context class loader of the
	 * thread calling this method is given to every thread, whichever thread later creates it.
	 */
	public static ThreadFactory namedPrivilegedThreadFactory(final String name) {
		final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		final AtomicInteger threadNumber = new AtomicInteger(1);
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread th = new Thread(r, name + "-" + threadNumber.getAndIncrement());
				th.setContextClassLoader(contextClassLoader);
				th.setDaemon(false);
				th.setPriority(Thread.NORM_PRIORITY);
				return th;
			}
		};
	}
}
