package bxm.inf;

import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.container.AsyncResponse;
import bxm.omm.root.IOmmObject;

/**
 * Implementations are built by EISExecutorFactory through a public no-argument constructor.
 * Configuration values are then copied into fields of the same name. Trace objects are set when
 * the class is InterfaceTraceable or InterfaceMessageTraceable. For EAI and Link only,
 * afterPropertiesSet runs when the class is Initializing. One instance per configured id is
 * returned to every caller.
 */
public interface EISExecutor {
	/**
	 * 外部システムAPIを実行します。
	 * 
	 * @param <R> the type of request DTO
	 * @param <S> the type of response DTO
	 * @param request this is specified by MAF.
	 * @param responseClass this is specified by MAF.
	 * @param optValues Optional parameters.
	 * @return response DTO.
	 * @throws EisExecutionException external systems error occurs
	 * @throws NotSupportedEISException execution of requested execution infrastructure is not supported
	 */
	<R extends IOmmObject, S extends IOmmObject> S execute(final R request, final Class<S> responseClass, final String... optValues)
		throws EisExecutionException, NotSupportedEISException;
	/**
	 * 外部システムAPIを非同期に実行し、実行結果を返します。
	 * 
	 * @param <R> the type of request DTO
	 * @param <S> the type of response DTO
	 * @param request this is specified by MAF.
	 * @param responseClass this is specified by MAF.
	 * @param timeout this is specified by MAF.
	 * @param optValues Optional parameters.
	 * @return response DTO.
	 * @throws EisExecutionException external systems error occurs
	 * @throws NotSupportedEISException execution of requested execution infrastructure is not supported
	 * @throws ResourceTimedOutException timeout to execute remote systems
	 */
	<R extends IOmmObject, S extends IOmmObject> AsyncResponse<S> executeAsyncForWait(final R request, final Class<S> responseClass, final long timeout, final String... optValues)
		throws EisExecutionException, ResourceTimedOutException, NotSupportedEISException;
	/**
	 * 外部システムAPIを非同期に実行します。
	 * 
	 * @param <R> the type of request DTO
	 * @param request this is specified by MAF.
	 * @param timeout this is specified by MAF.
	 * @param optValues Optional parameters.
	 * @throws EisExecutionException external systems error occurs
	 * @throws NotSupportedEISException execution of requested execution infrastructure is not supported
	 * @throws ResourceTimedOutException timeout to execute remote systems
	 */
	<R extends IOmmObject> void executeAsync(final R request, final long timeout, final String... optValues)
		throws EisExecutionException, ResourceTimedOutException, NotSupportedEISException;
}
