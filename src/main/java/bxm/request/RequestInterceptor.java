package bxm.request;

import java.io.OutputStream;

import javax.sql.DataSource;

/**
 * RequestInterceptor
 */
public interface RequestInterceptor {
	/**
	 * @param responseResolver ResponseResolver
	 * @param response OutputStream
	 * @param messageType Message Type
	 * @param encoding Encoding
	 * @param request ResolvedRequest
	 * @return 처리 성공 여부
	 * @throws Throwable Exception
	 */
	public boolean afterResolvingRequest(ResponseResolver responseResolver, OutputStream response, EndpointMessageType messageType, String encoding, ResolvedRequest request) throws Throwable;

	/**
	 * @param request ResolvedRequest
	 * @throws Exception Exception
	 */
	public void preProcess(ResolvedRequest request) throws Exception;
	
	/**
	 * @param request Request
	 * @param response Response
	 * @throws Exception Exception
	 */
	public void postProcess(ResolvedRequest request, ResolvedResponse response) throws Exception;
	
	/**
	 * @param request Request
	 * @param response Response
	 * @param exception Exception
	 * @param dataSource DataSource
	 * @throws Exception Exception
	 */
	public void beforeResolvingResponse(ResolvedRequest request, ResolvedResponse response, Throwable exception, DataSource dataSource) throws Exception;

	/**
	 * @param response Response
	 */
	public void setResponseHeaderData(ResolvedResponse response);
	
	/**
	 * @param request Request
	 * @param response Response
	 * @param exception Exception
	 * @throws Exception Exception
	 */
	public void afterCompletion(ResolvedRequest request, ResolvedResponse response, Throwable exception) throws Exception;
}
