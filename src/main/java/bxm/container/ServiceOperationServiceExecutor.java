/*
 * Declares static entry points for running an application's service operation synchronously,
 * asynchronously without a result, or asynchronously with an AsyncResponse to wait on, each also
 * offered with a newTran flag. Every one of them throws UnsupportedOperationException as soon as
 * it is called. Because they are static, a call made through this class name always reaches these
 * bodies; a subclass can only hide them with static methods of the same signature, reached through
 * the subclass name.
 */
package bxm.container;

import bxm.app.ApplicationException;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.instance.NestedRuntimeException;

/**
 * サービス及びオペレーション取引の呼び出しクラスです。
 */
public class ServiceOperationServiceExecutor {

	//取引の実行 同期
	public static <R, S> S execute(String applicationName,
			String serviceName,
			String operationName,
			R serviceArg)
			throws NestedRuntimeException, ApplicationException {
		// S is bound only by the caller's assignment target, since no parameter carries it.
		throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
	}


	//取引の実行 同期
	public static <R, S> S execute(String applicationName,
			String serviceName,
			String operationName,
			R serviceArg,
			boolean newTran)
			throws NestedRuntimeException, ApplicationException {
		throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
	}

	//取引の実行 非同期
	public static <R> void executeAsync(String applicationName,
			String serviceName,
			String operationName,
			R serviceArg,
			long timeout)
			throws ResourceTimedOutException, NestedRuntimeException, ApplicationException {
		// The timeout parameter is accepted but plays no part before the exception is thrown.
		throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
	}

	//取引の実行 非同期
	public static <R> void executeAsync(String applicationName,
			String serviceName,
			String operationName,
			R serviceArg,
			long timeout,
			boolean newTran)
			throws ResourceTimedOutException, NestedRuntimeException, ApplicationException {
		throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
	}

	//取引の実行 非同期
	public static <R, S> AsyncResponse<S> executeAsyncForWait(String applicationName,
			String serviceName,
			String operationName,
			R serviceArg,
			long timeout)
			throws ResourceTimedOutException, NestedRuntimeException, ApplicationException {
		throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
	}

	//取引の実行 非同期
	public static <R, S> AsyncResponse<S> executeAsyncForWait(String applicationName,
			String serviceName,
			String operationName,
			R serviceArg,
			long timeout,
			boolean newTran)
			throws ResourceTimedOutException, NestedRuntimeException, ApplicationException {
		throw new UnsupportedOperationException("Not supported by this class. Please inherit this class.");
	}
}
