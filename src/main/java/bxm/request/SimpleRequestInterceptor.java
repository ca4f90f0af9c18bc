/*
 * Gives every RequestInterceptor hook a body that only logs the hook's name at debug level, so a
 * subclass can override just the hooks it needs. Nothing in the request or response is read or
 * changed here. The one hook with a result, afterResolvingRequest, returns true, so a subclass
 * that doesn't override it always reports true to its caller.
 */
package bxm.request;

import java.io.OutputStream;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RequestInterceptor}のアダプタクラス。
 */
public class SimpleRequestInterceptor implements RequestInterceptor {

	private Logger logger = LoggerFactory.getLogger(SimpleRequestInterceptor.class);
	
	/* (非 Javadoc)
	 * @see bxm.request.RequestInterceptor#preProcess(bxm.request.ResolvedRequest)
	 */
	@Override
	public void preProcess(ResolvedRequest request) throws Exception {

		// Logs only the hook name; neither argument is inspected.
		logger.debug("preProcess");
	}

	/* (非 Javadoc)
	 * @see bxm.request.RequestInterceptor#postProcess(bxm.request.ResolvedRequest, bxm.request.ResolvedResponse)
	 */
	@Override
	public void postProcess(ResolvedRequest request, ResolvedResponse response)
			throws Exception {

		logger.debug("postProcess");
	}

	/* (非 Javadoc)
	 * @see bxm.request.RequestInterceptor#afterCompletion(bxm.request.ResolvedRequest, bxm.request.ResolvedResponse, java.lang.Throwable)
	 */
	@Override
	public void afterCompletion(ResolvedRequest request,
			ResolvedResponse response, Throwable th) throws Exception {

		logger.debug("afterCompletion");
	}

	/* (非 Javadoc)
	 * @see bxm.request.RequestInterceptor#afterResolvingRequest(bxm.request.ResponseResolver, java.io.OutputStream, bxm.request.EndpointMessageType, java.lang.String, bxm.request.ResolvedRequest)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean afterResolvingRequest(
			ResponseResolver responseResolver, OutputStream outStream,
			EndpointMessageType messageType, String encoding,
			ResolvedRequest request) throws Throwable {

		logger.debug("afterResolvingRequest");
		// The only hook with a result; subclasses override it to return something other than true.
		return true;
	}

	/* (非 Javadoc)
	 * @see bxm.request.RequestInterceptor#beforeResolvingResponse(bxm.request.ResolvedRequest, bxm.request.ResolvedResponse, java.lang.Throwable, javax.sql.DataSource)
	 */
	@Override
	public void beforeResolvingResponse(ResolvedRequest request,
			ResolvedResponse response, Throwable th, DataSource datasource)
			throws Exception {

		logger.debug("beforeResolvingResponse");
	}

	/* (非 Javadoc)
	 * @see bxm.request.RequestInterceptor#setResponseHeaderData(bxm.request.ResolvedResponse)
	 */
	@Override
	public void setResponseHeaderData(ResolvedResponse response) {

		logger.debug("setResponseHeaderData");
		// The bare return has no effect; the response is left unchanged.
		return;
	}

}
