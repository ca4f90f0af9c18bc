/*
 * Holds a per-thread current Application and a per-thread list of Disposables.
 * removeCurrentApplication disposes them in registration order, then clears both thread-locals so
 * nothing carries over to the thread's next use.
 */
package bxm.container;

import bxm.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Application Context Trace.
 */
public final class ApplicationContextTrace {

	private static ThreadLocal<Application> threadContext = new ThreadLocal<Application>();

	private static ThreadLocal<List<Disposable>> disposables = new ThreadLocal<List<Disposable>>();

	public static void setCurrentApplication(Application application) {
		threadContext.set(application);
	}

	public static Application getCurrentApplication() {
		return threadContext.get();
	}

	/**
	 * The list is created on first add; duplicates are kept, so an object added twice is disposed
	 * twice.
	 */
	public static void addDisposable(Disposable disposable) {
		List<Disposable> disps = disposables.get();
		if (disps == null) {
			disps = new ArrayList<Disposable>();
		}
		disps.add(disposable);
		disposables.set(disps);
	}

	public static void removeDisposable(Disposable disposable) {
		List<Disposable> disps = disposables.get();
		if (disps != null) {
			disps.remove(disposable);
		}
		disposables.set(disps);
	}

	/**
	 * Disposes all registered disposables of the current thread and clears
	 * the current application.
	 */
	public static void removeCurrentApplication() {
		List<Disposable> disps = null;
		try {
			if((disps = disposables.get()) != null) {
				// Iterating a copy lets a dispose call that uses removeDisposable run without
				// disturbing the loop.
				Disposable[] targets = disps.toArray(new Disposable[disps.size()]);
				for(Disposable target : targets) {
					try {
						target.dispose();
					} catch(Throwable th) {
						// failures while disposing are ignored
					}	
				}
				disposables.remove();
			}	
		} finally {
			// In finally, so the application is cleared even if copying the list throws.
			threadContext.remove();
		}
	}

}
