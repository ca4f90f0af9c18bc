package bxm.request;

import bxm.container.ApplicationContainer;

import java.io.InputStream;

/** 
 * RequestResolver.
 */
@SuppressWarnings({"javadoc"})
public interface RequestResolver {
	/**
	 * @param headerclass - request header class
	 * @param inStream - request message input stream
	 * @param charSet - request message character set
	 * @param container - current process container
	 * @param remoteAddr - remote client address
	 * @return ResolvedRequest object
	 * @throws Exception - thrown exception
	 */
	public ResolvedRequest resolveXmlRequest(Class<?> headerclass, InputStream inStream, String charSet, ApplicationContainer container, String remoteAddr)
			throws Exception;
	/**
	 * @param headerclass - request header class
	 * @param inStream - request message input stream
	 * @param charset - request message character set
	 * @param container - current process container
	 * @param remoteAddr - remote client address
	 * @return ResolvedRequest object
	 * @throws Exception - thrown exception
	 */
	@SuppressWarnings("rawtypes")
	public ResolvedRequest resolveFldRequest(Class<?> headerclass, InputStream inStream, String charset, ApplicationContainer container, String remoteAddr)
			throws Exception;

	/**
	 * @param headerclass - request header class
	 * @param instream - request message input stream
	 * @param container - current process container
	 * @param remoteAddr - remote client address
	 * @return ResolvedRequest object
	 * @throws Exception - thrown exception
	 */
	@SuppressWarnings({"rawtypes"})
	public ResolvedRequest resolveSerializedObjectRequest(
			Class<?> headerclass, InputStream instream,
			ApplicationContainer container, String remoteAddr) throws Exception;
}
