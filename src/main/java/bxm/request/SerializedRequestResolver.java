/*
 * Reads a request sent as Java-serialized objects, first a ContextHeader and then the body object.
 * The header names the application, service and operation, which are looked up through the
 * container before the body is read. The order matters because the body is deserialized with the
 * application's class loader, not the header class's loader. The XML and fixed-length entry points
 * throw IllegalStateException, and the deserializer is closed in finally whether resolution
 * succeeds or fails.
 */
package bxm.request;

import bxm.app.Application;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import java.io.EOFException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * リクエストストリームからオブジェクトへ変換。
 */
@SuppressWarnings("deprecation")
@Deprecated
public class SerializedRequestResolver implements RequestResolver {

	private Logger logger = LoggerFactory
			.getLogger(SerializedRequestResolver.class);

	/*
	 * (非 Javadoc)
	 * 
	 * @see bxm.request.RequestResolver#resolveXmlRequest(java.lang.Class,
	 * java.io.InputStream, java.lang.String, bxm.container.ApplicationContainer,
	 * java.lang.String)
	 */
	@Override
	public ResolvedRequest resolveXmlRequest(Class<?> headerclass,
			InputStream inStream, String charSet,
			ApplicationContainer container, String remoteAddr) throws Exception {

		throw new IllegalStateException("not supported");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see bxm.request.RequestResolver#resolveFldRequest(java.lang.Class,
	 * java.io.InputStream, java.lang.String, bxm.container.ApplicationContainer,
	 * java.lang.String)
	 */
	@Override
	public ResolvedRequest resolveFldRequest(Class<?> headerclass,
			InputStream inStream, String charSet,
			ApplicationContainer container, String remoteAddr) throws Exception {

		throw new IllegalStateException("not supported");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see bxm.request.RequestResolver#resolveSerializedObjectRequest(java.lang
	 * .Class, java.io.InputStream, bxm.container.ApplicationContainer,
	 * java.lang.String)
	 */
	@Override
	public ResolvedRequest resolveSerializedObjectRequest(Class<?> headerclass,
			InputStream inStream, ApplicationContainer container,
			String remoteAddr) throws Exception {

		// headerclass supplies the class loader for reading the header object, so it may not be
		// null.
		Assert.notNull(headerclass, "headerClass can not be null.");

		ContextHeader cheader = null;
		Application application = null;
		Service service = null;
		ServiceOperation operation = null;
		Object reqDataObj = null;

		OmmDeserializer deserializer = null;
		try {
			deserializer = new OmmDeserializer(inStream, headerclass.getClassLoader());

			try {
				// Any failure here, including a ClassCastException when the first object is not a
				// ContextHeader, is rethrown as InvalidRequestMessageException.
				cheader = (ContextHeader) deserializer.readObject();

			} catch (Throwable th) {
				throw new InvalidRequestMessageException(th.getMessage(), th);
			}

			// A missing or blank uuid is replaced with a generated GUID, so every resolved request
			// carries an identifier.
			if (!StringUtils.hasText(cheader.getUuid()))
				cheader.setUuid(SystemUtils.generateGUID());

			cheader.setRemoteAddr(remoteAddr);

			if (logger.isDebugEnabled())
				logger.debug("request header [{}].", cheader);

			// 本文処理。
			application = container.lookupApplication(cheader
					.getApplication(), remoteAddr);

			// Each lookup uses the name carried in the header; an unknown name is handled by the
			// lookup methods themselves.
			service = application.lookupService(cheader.getService());

			operation = service.lookupOperation(cheader.getOperation());

			// シリアライズされたオブジェクトを読み取れるようにする。
			deserializer.setClassLoaderToUse(application.getClassLoaderRef()
					.getClassLoader());

			try {
				// An EOFException means the stream ended after the header; it is only logged,
				// reqDataObj stays null, and the request is returned with no body instead of being
				// rejected.
				reqDataObj = deserializer.readObject();
				deserializer.close();
			} catch (EOFException e) {
				logger.warn("request has no sufficient data stream.", e);
			} catch (Throwable th) {
				throw new InvalidRequestMessageException(th.getMessage(), th);
			}

			return new ResolvedRequest(application, service, operation,
					cheader, reqDataObj, RequestTrace.MessageType.SERIALIZED_OBJ);
		} finally {

			// Runs on every exit, even when close already ran after the body read; close errors
			// are ignored so they don't replace the result or the original exception.
			if (deserializer != null) {
				try {
					deserializer.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
