package bxm.request;

import bxm.container.ApplicationContainer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * JsonMessageResolver
 */
public interface JsonMessageResolver {
	/**
	 * @param headerclass - request header class
	 * @param inStream - request message input stream
	 * @param container - current process container
	 * @param remoteAddr - remote client address
	 * @return ResolvedRequest object
	 * @throws Exception - thrown exception
	 */
	public ResolvedRequest resolveJsonRequest(Class<?> headerclass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception;

	/**
	 * @param request - resolved request
	 * @param response - resolved response
	 * @param outStream - output stream
	 * @throws Exception - thrown exception
	 */
	public void resolveJsonResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream)
			throws Exception;
}
