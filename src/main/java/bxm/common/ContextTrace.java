package bxm.common;

/**
 * Context Trace. Holds the Context of the current thread. It is a plain ThreadLocal, so a thread
 * started from a request thread does not see the request's context.
 */
public final class ContextTrace {

	private static final ThreadLocal<Context> threadContext = new ThreadLocal<Context>();

	private ContextTrace() {}

	public static Context getCurrentContext() {
		return threadContext.get();
	}

	public static Context getLocalContext() {
		return threadContext.get();
	}

	/**
	 * A null context clears the binding.
	 */
	public static void setLocalContext(Context context) {
		if (context == null) {
			threadContext.remove();
		} else {
			threadContext.set(context);
		}
	}

	public static void removeLocalContext() {
		threadContext.remove();
	}
}
