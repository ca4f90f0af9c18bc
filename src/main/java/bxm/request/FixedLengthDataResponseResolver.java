/*
 * Writes fixed-length responses. The header is marshalled first, then the response data, both
 * straight onto the same stream with nothing between them. The other formats throw
 * IllegalStateException.
 */
package bxm.request;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.request.support.IOmmFieldType;

import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * FixedLengthDataResponseResolver.
 */
@Deprecated
@SuppressWarnings({"javadoc"})
public class FixedLengthDataResponseResolver implements ResponseResolver {
	/**
	 * logger
	 */
	private Logger logger = LoggerFactory.getLogger(FixedLengthDataResponseResolver.class);
	/** header marshaller */
	private IBxmMarshaller hmarshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
	/**
	 * header properties
	 */
	private Map<String, IOmmFieldType> headerProperties;

	/** {@inheritDoc} */
	@Override
	public void setHeaderFieldProperties(Map<String, IOmmFieldType> props) {
		this.headerProperties = props;
	}

	/** {@inheritDoc} */
	@Override
	public void resolveXmlResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outstream, String charSet)
			throws Exception {
		throw new IllegalStateException("not supported");
	}

	/**{@inheritDoc}  */
	@Override
	public void resolveSerializedObjectResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outstream)
			throws Exception {
		throw new IllegalStateException("not supported");
	}

	/** {@inheritDoc} */
	@Override
	public void resolveFldResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding)
			throws Exception {
		logger.debug("response header [{}].", response.header);
		// The header is always written, even when no body follows.
		hmarshaller.marshal(response.header, outStream, encoding);
		IBxmMarshaller marshaller = null;
		// With no request, no application or no response data, only the header is written.
		if (request != null && request.application != null) {
			if (response.responseData != null) {
				// The same lazy per-application cache as the request side is used, so either side
				// may create the marshaller.
				if ((marshaller=request.application.getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD)) == null) {
					marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
					request.application.setMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD, marshaller);
				}
				logger.debug("response data [{}].", response.responseData);
				marshaller.marshal(response.responseData, outStream, encoding);
			}
		}
	}
}
