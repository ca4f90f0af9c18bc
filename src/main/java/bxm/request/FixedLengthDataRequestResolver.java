/*
 * Resolves fixed-length (OMM_FLD) requests. Only resolveFldRequest works; the XML and
 * serialized-object entry points throw IllegalStateException. The header and the body are read one
 * after the other from the same stream with the same encoding. The header uses one marshaller per
 * resolver instance, and the body uses a marshaller cached per application.
 */
package bxm.request;

import bxm.app.Application;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FixedLengthDataRequestResolver
 */
@Deprecated
@SuppressWarnings({"javadoc"})
public class FixedLengthDataRequestResolver implements RequestResolver {
	/**
	 * logger
	 */
	private Logger logger = LoggerFactory.getLogger(FixedLengthDataRequestResolver.class);
	/** header marshaller */
	private IBxmMarshaller hmarshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);

	/** {@inheritDoc} */
	@Override
	public ResolvedRequest resolveXmlRequest(Class<?> headerclass,
			InputStream inStream, String charset,
			ApplicationContainer container, String remoteAddr) throws Exception {
		// This resolver handles only fixed-length input.
		throw new IllegalStateException("not supported");
	}

	/** {@inheritDoc} */
	@Override @SuppressWarnings("unchecked")
	public ResolvedRequest resolveFldRequest(Class<?> headerclass,
			InputStream inStream, String encoding,
			ApplicationContainer container, String remoteAddr) throws Exception {
		Assert.notNull(headerclass, "headerClass can not be null.");
		ContextHeader cheader		= null;
		Application	application	= null;
		Service service	= null;
		ServiceOperation			operation	= null;
		Class<?>			inputTypeClass		= null;
		Object						reqDataObj	= null;
		try {
			// The header is read first, and the body read below continues from wherever this read
			// leaves the stream. Any failure is wrapped as InvalidRequestMessageException.
			cheader = (ContextHeader)hmarshaller.unmarshal(headerclass, inStream, encoding);
		} catch(Throwable th) {
			throw new InvalidRequestMessageException(th.getMessage(), th);
		}
		// A missing uuid is replaced by a generated GUID.
		if (!StringUtils.hasText(cheader.getUuid()))
			cheader.setUuid(SystemUtils.generateGUID());
		cheader.setRemoteAddr(remoteAddr);
		logger.debug("request header [{}].", cheader);
		// The application is chosen from the header name together with the remote address. Lookup
		// exceptions propagate unwrapped.
		application = container.lookupApplication(cheader.getApplication(), remoteAddr);
		IBxmMarshaller marshaller = null;
		// The OMM_FLD marshaller is created on first use and cached on the application for later
		// requests and responses.
		if ((marshaller=application.getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD)) == null) {
			marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
			application.setMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD, marshaller);
		}
		service 	= application.lookupService(cheader.getService());
		operation	= service.lookupOperation(cheader.getOperation());
		ClassLoader	classLoader	= application.getClassLoaderRef().getClassLoader();
		// The input type is loaded through the application's class loader so application-packaged
		// classes resolve.
		inputTypeClass = classLoader.loadClass(operation.getInputTypeName());
		try {
			// The body is decoded from the remaining bytes of the same stream using the same
			// encoding as the header.
			reqDataObj = marshaller.unmarshal(inputTypeClass, inStream, encoding);
		} catch(Throwable th) {
			throw new InvalidRequestMessageException(th.getMessage(), th);
		}

		// The result is tagged MessageType.FLD. Property maps and encoding are left null.
		return (new ResolvedRequest(application, 
				service, operation, cheader, reqDataObj, RequestTrace.MessageType.FLD));
	}

	/** {@inheritDoc} */
	@Override @SuppressWarnings("unchecked")
	public ResolvedRequest resolveSerializedObjectRequest(
			Class<?> headerclass, InputStream inStream,
			ApplicationContainer container, String remoteAddr) throws Exception {
		throw new IllegalStateException("not supported");
	}
}
