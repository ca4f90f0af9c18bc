/*
 * A deprecated response resolver forwards XML, fixed-length and serialized responses to per-format
 * resolvers, and hands header field properties to all three. It writes JSON responses itself and
 * rejects JSON request parsing. The output is a single UTF-8 object: a header field written with
 * the container mapper, then, when data exists, a body field written with the application's
 * mapper.
 */
package bxm.request;

import bxm.common.util.ClassUtils;
import bxm.container.ApplicationContainer;
import bxm.request.support.IOmmFieldType;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DefaultResponseResolver implements ResponseResolver, JsonMessageResolver {

	private Logger logger = LoggerFactory.getLogger(DefaultResponseResolver.class);

	private ResponseResolver fixedLengthDataResponseResolver = new FixedLengthDataResponseResolver();
	private ResponseResolver serializedDataResponseResolver = new SerializedResponseResolver();
	private ResponseResolver xmlDataResponseResolver = new DefaultXmlResponseResolver();

	private ObjectMapper containerMapper;

	public DefaultResponseResolver(){
		this.containerMapper = new ObjectMapper();
		this.containerMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
	}

	@Override
	public void setHeaderFieldProperties(
			Map<String, IOmmFieldType> props) {
		// The same map instance goes to every delegate, so all formats share one header field
		// configuration.
		this.fixedLengthDataResponseResolver.setHeaderFieldProperties(props);
		this.serializedDataResponseResolver.setHeaderFieldProperties(props);
		this.xmlDataResponseResolver.setHeaderFieldProperties(props);
	}

	@Override
	public void resolveXmlResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream, String charSet)
			throws Exception {
		this.xmlDataResponseResolver.resolveXmlResponse(request, response, outStream, charSet);		
	}

	@Override
	public void resolveFldResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream, String charSet)
			throws Exception {
		this.fixedLengthDataResponseResolver.resolveFldResponse(request, response, outStream, charSet);		
	}

	@Override
	public void resolveSerializedObjectResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream) throws Exception {
		this.serializedDataResponseResolver.resolveSerializedObjectResponse(request, response, outStream);		
	}

	@Override
	public ResolvedRequest resolveJsonRequest(Class<?> headerclass,
			InputStream inStream,
			ApplicationContainer container,
			String remoteAddr) throws Exception {
		throw new IllegalAccessException("not supported");
	}

	@Override
	public void resolveJsonResponse(ResolvedRequest request,
			ResolvedResponse response,
			OutputStream outStream) throws Exception {

		logger.debug("response header [{}].", response.header);

		JsonGenerator generator = null;
		try {

			// The encoding is fixed at UTF-8, because this path takes no charset parameter.
			generator = this.containerMapper.getFactory().createGenerator(outStream, JsonEncoding.UTF8);

			generator.writeStartObject();
			// The header is written with the container mapper before any data check, so it appears
			// even when there is no body.
			generator.writeObjectField("header", response.header);

			// The body is written only when the request, its application and the response data are
			// all present; a null request produces an object holding only the header.
			if(request != null &&
					request.application != null && 
					response.responseData != null){

				ObjectMapper dataMapper = null;

				dataMapper  = (ObjectMapper)request.application.getObjectMapper();

				// This is the same lazy create-and-store as in the request resolver, so both sides
				// share one mapper per application.
				if(dataMapper == null){
					dataMapper = new ObjectMapper();
					dataMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
					request.application.setObjectMapper(dataMapper);
				}

				logger.debug("response data [{}].", response.responseData);
				generator.setCodec(dataMapper);
				// The field name comes from the data's class rather than a fixed key, so a reader
				// needs the class to locate the body.
				generator.writeObjectField(ClassUtils.getShortName(response.responseData.getClass()), response.responseData);

			}

			generator.writeEndObject();
		} finally {
			// The generator is closed on every exit path, and errors from close are swallowed.
			if(generator != null){
				try {
					generator.close();
				} catch(Exception ignore){
				}
			}
		}
	}
}
