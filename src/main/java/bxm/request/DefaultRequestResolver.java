/*
 * A deprecated request resolver forwards XML, fixed-length and serialized requests to per-format
 * resolvers and parses JSON requests itself. The JSON path streams one top-level object. The first
 * nested object is bound to the given header class, and its names select the application, service
 * and operation, whose input type is then loaded through the application's class loader. Later
 * nested objects bind to that input type using the application's mapper. Writing JSON responses is
 * rejected.
 */
package bxm.request;

import bxm.app.Application;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DefaultRequestResolver implements RequestResolver, JsonMessageResolver {

	private Logger logger = LoggerFactory.getLogger(DefaultRequestResolver.class);

	/**
	 * Each instance creates its own three delegates, one per format.
	 */
	private RequestResolver fixedLengthDataRequestResolver = new FixedLengthDataRequestResolver(); 
	private RequestResolver serializedDataRequestResolver = new SerializedRequestResolver();
	private RequestResolver xmlDataRequestResolver = new DefaultXmlRequestResolver();
	/**
	 * The container mapper creates the parser and binds the header; request bodies use a
	 * per-application mapper instead.
	 */
	private ObjectMapper containerMapper;

	public DefaultRequestResolver(){
		this.containerMapper = new ObjectMapper();
		this.containerMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
	}

	@Override
	public ResolvedRequest resolveXmlRequest(Class<?> headerclass,
			InputStream inStream,
			String charSet,
			ApplicationContainer container,
			String remoteAddr) throws Exception {

		return this.xmlDataRequestResolver.resolveXmlRequest(headerclass, inStream, charSet, container, remoteAddr);
	}

	@Override
	public ResolvedRequest resolveFldRequest(Class<?> headerclass,
			InputStream inStream,
			String charSet,
			ApplicationContainer container,
			String remoteAddr) throws Exception {

		return this.fixedLengthDataRequestResolver.resolveFldRequest(headerclass, inStream, charSet, container, remoteAddr);

	}

	@Override
	public ResolvedRequest resolveSerializedObjectRequest(Class<?> headerclass,
			InputStream inStream,
			ApplicationContainer container,
			String remoteAddr) throws Exception {

		return this.serializedDataRequestResolver.resolveSerializedObjectRequest(headerclass, inStream, container, remoteAddr);

	}

	@Override
	public ResolvedRequest resolveJsonRequest(Class<?> headerClass,
			InputStream inStream,
			ApplicationContainer container,
			String remoteAddr) throws Exception {

		logger.debug("resolveJsonRequest start.");

		ContextHeader cheader = null;

		Application application = null;
		Service service = null;
		ServiceOperation operation = null;
		ClassLoader classLoader = null;
		Class<?> inputTypeClass = null;

		Object reqDataObj = null;

		ObjectMapper dataMapper = null;
		JsonParser parser = null; 

		try {

			parser = this.containerMapper.getFactory().createParser(inStream);

			// The stream must open with an object followed by a field name; for example,
			// {"header":{...},"data":{...}} passes here, while a top-level array is rejected.
			if(parser.nextToken() != JsonToken.START_OBJECT){
				throw new InvalidRequestMessageException("invalid request message. not started startobject");
			}
			if(parser.nextToken() != JsonToken.FIELD_NAME){
				throw new InvalidRequestMessageException("invalid request message. not started startobject");
			}

			boolean headerRead = false;
			// Only START_OBJECT tokens are acted on, and field names and scalars are skipped.
			// readValueAs consumes a whole object, so objects nested inside it are not visited
			// again. The first object seen is always taken as the header, so it must come before
			// the body.
			while(parser.nextToken() != null){

				if(parser.getCurrentToken() == JsonToken.START_OBJECT){

					if(!headerRead){

						try {
							// Binding errors, and a bound class that is not a ContextHeader, are
							// both caught and rethrown as InvalidRequestMessageException.
							cheader = (ContextHeader) parser.readValueAs(headerClass);
						} catch(Throwable th) {
							logger.debug(th.getMessage(), th);
							throw new InvalidRequestMessageException(th.getMessage(), th);
						}

						// When StringUtils.hasText rejects the incoming uuid, a generated GUID is
						// assigned so every resolved header carries one.
						if(!StringUtils.hasText(cheader.getUuid())){
							cheader.setUuid(SystemUtils.generateGUID());
						}

						// The address from the transport overwrites any address the header itself
						// carried.
						cheader.setRemoteAddr(remoteAddr);

						logger.debug("request header [{}].", cheader);

						application = container.lookupApplication(cheader.getApplication(), remoteAddr);
						service     = application.lookupService(cheader.getService());
						operation   = service.lookupOperation(cheader.getOperation());

						// The input type is loaded through the application's class loader, because
						// the class named by the operation belongs to that application.
						classLoader = application.getClassLoaderRef().getClassLoader();
						inputTypeClass = classLoader.loadClass(operation.getInputTypeName());

						dataMapper  = (ObjectMapper)application.getObjectMapper();

						// With no mapper set on the application, one is created and stored there,
						// so later requests for the same application reuse it.
						if(dataMapper == null){
							dataMapper = new ObjectMapper();
							dataMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
							application.setObjectMapper(dataMapper);
						}

						headerRead = true;

					} else {

						// Switching the codec makes the body bind through the application mapper;
						// if several body objects follow, the last one read wins.
						parser.setCodec(dataMapper);
						try{
							reqDataObj = parser.readValueAs(inputTypeClass);
						} catch(Throwable th) {
							logger.debug(th.getMessage(), th);
							throw new InvalidRequestMessageException(th.getMessage(), th);
						}

					}

				} else {
					continue;
				}
			}

			// Both parts are required; for example, a message that holds only a header object
			// fails here.
			if(cheader == null || reqDataObj == null){
				throw new InvalidRequestMessageException("invalid request message. insufficient header or request data");
			}
			return new ResolvedRequest(application, service, operation, 
					cheader, reqDataObj, RequestTrace.MessageType.CHAR);
		} finally {
			// The parser is closed on every exit path, and errors from close are ignored.
			if(parser != null){
				try {
					parser.close();
				} catch(IOException ignore){
				}
			}
		}
	}

	@Override
	public void resolveJsonResponse(ResolvedRequest request, ResolvedResponse response,
			OutputStream outStream) throws Exception {
		// JSON output is refused with IllegalAccessException, which the throws Exception clause
		// allows.
		throw new IllegalAccessException("not supported");
	}

}
