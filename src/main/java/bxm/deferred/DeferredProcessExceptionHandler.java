/*
 * Shares one instance, reached through handler(), that prints each RuntimeException's stack trace;
 * the method is synchronized so calls from several workers print one at a time.
 */
package bxm.deferred;

import bxm.common.util.concurrent.RuntimeExceptionHandler;

public class DeferredProcessExceptionHandler implements RuntimeExceptionHandler {

	private static final RuntimeExceptionHandler handler	= new DeferredProcessExceptionHandler();
	
	private DeferredProcessExceptionHandler() {}
	
	public static RuntimeExceptionHandler handler() {
		return handler;
	}
	
	public synchronized void handle(RuntimeException re) {
		re.printStackTrace();
	}
}
