/*
 * Writes a response with Java serialization: the context header, then the body object when there
 * is one, onto the caller's stream. The XML and fixed-length methods throw IllegalStateException.
 */
package bxm.request;

import bxm.request.support.IOmmFieldType;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * レスポンス解決。
 */
@SuppressWarnings( { "deprecation" })
@Deprecated
public class SerializedResponseResolver implements ResponseResolver {

	private Logger logger = LoggerFactory
			.getLogger(SerializedResponseResolver.class);

	private Map<String, IOmmFieldType> headerProperties;

	/*
	 * (non-javadoc)
	 * 
	 * @see
	 * bxm.request.ResponseResolver#setHeaderFieldProperties(java.util.Map)
	 */
	@Override
	public void setHeaderFieldProperties(Map<String, IOmmFieldType> props) {
		headerProperties = props;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see bxm.request.ResponseResolver#resolveXmlResponse(bxm.request.
	 * ResolvedRequest, bxm.request.ResolvedResponse, java.io.OutputStream,
	 * java.lang.String)
	 */
	@SuppressWarnings( { "javadoc", "deprecation" })
	@Override
	public void resolveXmlResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream, String charSet)
			throws Exception {

		throw new IllegalStateException("not supported");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see bxm.request.ResponseResolver#resolveFldResponse(bxm.request.
	 * ResolvedRequest, bxm.request.ResolvedResponse, java.io.OutputStream,
	 * java.lang.String)
	 */
	@Override
	public void resolveFldResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream, String charSet)
			throws Exception {

		throw new IllegalStateException("not supported");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see bxm.request.ResponseResolver#resolveSerializedObjectResponse(bxm.
	 * request.ResolvedRequest, bxm.request.ResolvedResponse,
	 * java.io.OutputStream)
	 */
	@Override
	public void resolveSerializedObjectResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream) throws Exception {

		if (logger.isDebugEnabled())
			logger.debug("response header [{}].", response.header);

		ObjectOutputStream oout = null;
		try {
			// Each call builds a fresh ObjectOutputStream, which writes a serialization stream
			// header first, so the reader must open a matching object stream.
			oout = new ObjectOutputStream(outStream);
			oout.writeObject(response.header);
			oout.flush();
			// reset clears the back-reference table, so the body is written out in full even if it
			// shares objects with the header.
			oout.reset();

			// With a null body only the header goes out, so a reader expecting two objects meets
			// end of stream on the second read.
			if (response.responseData != null) {
				oout.writeObject(response.responseData);
				oout.flush();
				oout.reset();
			}
		} finally {
			// Closing the ObjectOutputStream also closes the caller's outStream; errors from close
			// are ignored.
			if (oout != null) {
				try {
					oout.close();
				} catch (Exception ex) {
				}
			}
		}

	}

}
