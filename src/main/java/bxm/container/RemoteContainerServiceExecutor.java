/*
 * Sends a header and a request object to a remote endpoint over a URLConnection, then reads back a
 * header and a result. The marshaller-based execute writes the header and then the item through
 * RequestContentProducer, and reads them back through ResponseContentHandler. Both share a
 * ServiceContent that receives the unmarshalled header and item. The deprecated execute overloads
 * and startBatch write with Java object serialization and read with OmmDeserializer. In each
 * service path the returned header's return code is parsed first, a nonzero or unparseable code
 * becomes a RemoteBusinessException built from the header messages, and the result object is read
 * only after a zero code.
 */
package bxm.container;

import bxm.common.util.Assert;
import bxm.common.util.CollectionUtils;
import bxm.instance.NestedRuntimeException;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.EndpointResult;
import bxm.request.OmmDeserializer;
import bxm.request.RemoteServiceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentProducer;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteContainerServiceExecutor {
	private static Logger logger = LoggerFactory.getLogger(RemoteContainerServiceExecutor.class);
	
	/**
	 * The header is built from headerClassName, and the result is deserialized with requiredType's
	 * class loader, so the result class must be visible to that loader.
	 */
	@Deprecated
	public static <R, S> S execute(URL url, String headerClassName, String applicationName, String serviceName, String operationName, R serviceArg, Class<S> requiredType) throws Exception {
		Assert.notNull(url);
		Assert.notNull(serviceArg);
		return executeInternal(url, headerClassName, applicationName, serviceName, operationName, serviceArg, requiredType.getClassLoader());
	}
	
	/**
	 * The result is deserialized with serviceArg's class loader, which is why serviceArg must be
	 * non-null here.
	 */
	@Deprecated
	public static <R, S> S execute(URL url, String headerClassName, String applicationName, String serviceName, String operationName, R serviceArg) throws Exception {
		Assert.notNull(url);
		Assert.notNull(serviceArg);
		return executeInternal(url, headerClassName, applicationName, serviceName, operationName, serviceArg, serviceArg.getClass().getClassLoader());
	}
	
	/**
	 * The caller supplies a ready header; its class loader reads the reply header, and
	 * serviceArg's class loader reads the result.
	 */
	@Deprecated
	public static <R, S> S execute(URL url, ContextHeader cheader, R serviceArg) throws Exception {
		Assert.notNull(url);
		Assert.notNull(cheader);
		Assert.notNull(serviceArg);
		return executeInternal(url, cheader, serviceArg, serviceArg.getClass().getClassLoader());
	}
	
	/**
	 * A null marshaller falls back to the OMM_FLD marshaller from a new factory instance. Passing
	 * void.class as requiredType skips reading a body, so the returned item stays null. The
	 * returned header is cast to ContextHeader, so the header type must implement it; receiveFrom
	 * already relies on that cast.
	 */
	public static <R, S, H> RemoteServiceResponse<S> execute(URL serviceUrl, IBxmMarshaller marshaller, H header, R requestItem, Class<S> requiredType) throws IOException, RemoteBusinessException {
		Assert.notNull(serviceUrl);
		Assert.notNull(header);
		Assert.notNull(requestItem);
		Assert.notNull(requiredType);
		
		IBxmMarshaller marshallerToUse = 
				marshaller == null ? BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD) : marshaller;
		// This object only holds the expected types; receiveFrom fills its cheader and item. The
		// raw Class cast is needed because getClass yields Class<? extends H>.
		ServiceContent<H, S> response = new ServiceContent<H, S>((Class)header.getClass(), requiredType);
		
		
		URLConnection con = null;
		OutputStream outStream = null;
		InputStream inStream = null;
		
		try {
			con = serviceUrl.openConnection();
			// Output must be enabled before getOutputStream can be called; for an HTTP URL this
			// also makes the request a POST.
			con.setDoOutput(true);
			outStream = con.getOutputStream();
			RequestContentProducer<H, R> cp = new RequestContentProducer<H, R>(new ServiceContent<H, R>(header, requestItem), marshallerToUse);
			// The whole body must be written before getInputStream, which sends the request and
			// waits for the reply.
			cp.writeTo(outStream);
			
			inStream = con.getInputStream();
			ResponseContentHandler<H, S> handler = new ResponseContentHandler<H, S>(response, marshallerToUse);
			handler.receiveFrom(inStream);
			return new RemoteServiceResponse<S>((ContextHeader)response.cheader, response.item, null);
		} catch(Exception e) {
			logger.error("remote serivce[{}] execution is faild.", serviceUrl, e);
			// A nonzero return code reaches here as a ClientProtocolException wrapping a
			// RemoteBusinessException, which is unwrapped so callers see the declared checked
			// exception. A NestedRuntimeException whose cause is a RuntimeException rethrows that
			// cause. An IOException passes through unchanged. Anything else, including a
			// NestedRuntimeException with a checked cause, becomes an
			// UndeclaredThrowableException.
			Throwable cause = null;
			if (e instanceof ClientProtocolException
					&& ((cause = ((ClientProtocolException)e).getCause()) != null) 
						&& cause instanceof RemoteBusinessException) {
				
				throw (RemoteBusinessException)cause;
				
			} else if (e instanceof NestedRuntimeException 
					&& ((cause = ((NestedRuntimeException)e).getCause()) != null) 
						&& cause instanceof RuntimeException) {
				
				throw (RuntimeException)cause;
				
			} else if (e instanceof IOException) {
				
				throw (IOException)e;
			
			} else {
				throw new UndeclaredThrowableException(e);
			}
			
		} finally {
			// Close failures are swallowed so they cannot replace the exception already in flight.
			// The instanceof test also skips a null connection.
			if (outStream != null) try {outStream.close();}catch(Exception ex){/*intended blank*/}
			if (inStream != null) try {inStream.close();}catch(Exception ex){/*intended blank*/}
			if (con instanceof HttpURLConnection) ((HttpURLConnection)con).disconnect();
		}
	}
	
	/**
	 * The shorter startBatch overloads fill in the domain "DEFAULT", sync false and a null
	 * scheduleId, then delegate to the full form.
	 */
	public static OnDemandStatus startBatch(URL url, String jobName, String[] parameters, Set<OnDemandCommandOption> opts) throws Exception {
		return startBatch(url, "DEFAULT", jobName, parameters, opts, false);
	}
	
	public static OnDemandStatus startBatch(URL url, String jobName, String[] parameters, Set<OnDemandCommandOption> opts, boolean sync) throws Exception {
		return startBatch(url, "DEFAULT", jobName, parameters, opts, sync, null);
	}
	
	public static OnDemandStatus startBatch(URL url, String jobName, String[] parameters, Set<OnDemandCommandOption> opts, boolean sync, String scheduleId) throws Exception {
		return startBatch(url, "DEFAULT", jobName, parameters, opts, sync, scheduleId);
	}
	
	public static OnDemandStatus startBatch(URL url, String domainId, String jobName, String[] parameters, Set<OnDemandCommandOption> opts) throws Exception {
		return startBatch(url, domainId, jobName, parameters, opts, false);
	}
	
	public static OnDemandStatus startBatch(URL url, String domainId, String jobName, String[] parameters, Set<OnDemandCommandOption> opts, boolean sync) throws Exception {
		return startBatch(url, domainId, jobName, parameters, opts, sync, null);
	}
	
	/**
	 * Serializes an OnDemandJobCommand to the URL, then reads the command back with its result
	 * status filled in. Any failure, including the non-200 check below, is rewrapped once more in
	 * a NestedRuntimeException that keeps the message and sets the original as the cause.
	 */
	public static OnDemandStatus startBatch(URL url, String domainId, String jobName, String[] parameters, Set<OnDemandCommandOption> opts, boolean sync, String scheduleId) throws Exception {
		OnDemandJobCommand command = new OnDemandJobCommand(domainId, jobName, parameters, opts, sync, scheduleId);
		HttpURLConnection con = null;
		ObjectOutputStream oout = null;
		OmmDeserializer deserializer = null;
		try {
			logger.debug("request url is {}.", url);
			con = (HttpURLConnection)url.openConnection();
			con.setDoOutput(true);
			
			oout = new ObjectOutputStream(con.getOutputStream());
			oout.writeObject(command);
			oout.flush();
			// flush pushes the bytes to the connection, and reset clears the stream's table of
			// objects already written.
			oout.reset();
			
			// getResponseCode completes the request and blocks until the status line arrives.
			int responseCode = con.getResponseCode();
			logger.debug("HTTP RESPONSE CODE is {}.", responseCode);
			logger.debug(con.getResponseMessage());
			
			if (200 != responseCode) {
				logger.error(con.getResponseMessage());
				throw new NestedRuntimeException(con.getResponseMessage());
			}
			
			// The reply is resolved with the command class's own loader, so the same
			// OnDemandJobCommand type is read back.
			deserializer = new OmmDeserializer(con.getInputStream(), command.getClass().getClassLoader());
			command = (OnDemandJobCommand)deserializer.readObject();
			return command.getResultStatus();
			
		} catch(Throwable th) {
			logger.error("startBatch request [{}/{}/{}/{}] is failed.", url, jobName, CollectionUtils.arrayToList(parameters), opts, th);
			throw new NestedRuntimeException(th.getMessage(), th);
		} finally {
			if (oout != null) try {oout.close();}catch(Exception ex){/*intended blank*/}
			if (deserializer != null) try {deserializer.close();}catch(Exception ex){/*intended blank*/}
			if (con instanceof HttpURLConnection) con.disconnect();
		}
		
	}
	
	/**
	 * Writes the header, then serviceArg if it is non-null, and reads back a header followed by
	 * the result. Two class loaders are used: the header's own loader for the reply header and
	 * loaderToUse for the result.
	 */
	private static <R, S> S executeInternal(URL url, ContextHeader cheader, R serviceArg, ClassLoader loaderToUse) throws Exception {
		S result = null;
		HttpURLConnection con = null;
		ObjectOutputStream oout = null;
		OmmDeserializer deserializer = null;
		try {
			logger.debug("request url is {}.", url);
			con = (HttpURLConnection)url.openConnection();
			con.setDoOutput(true);
			
			oout = new ObjectOutputStream(con.getOutputStream());
			oout.writeObject(cheader);
			oout.flush();
			oout.reset();
			
			if (serviceArg != null) {
				oout.writeObject(serviceArg);
				oout.flush();
				oout.reset();
			}
			
			int responseCode = con.getResponseCode();
			
			// Only HTTP 200 is accepted; any other status, such as a redirect, fails before
			// anything is read.
			if (200 != responseCode) {
				logger.error("HTTP RESPONSE CODE is {}.", responseCode);
				logger.error(con.getResponseMessage());
				throw new NestedRuntimeException(con.getResponseMessage());
			}
		
			deserializer = new OmmDeserializer(con.getInputStream(), cheader.getClass().getClassLoader());
			cheader = (ContextHeader)deserializer.readObject();
			
			// The default of 1 means an unparseable return code counts as a platform error. For
			// example, "0" or "0.00" gives 0 and continues, "1" or "abc" gives
			// RETURN_PLATFORM_ERROR, and "8" gives RETURN_SERVICE_ERROR.
			int returnCode = 1;
			try {
				returnCode = new BigDecimal(cheader.getReturnCode()).intValue();
			} catch(NumberFormatException nfex) {
				//intended blank
			}
			
			if (returnCode != 0) {
				EndpointResult endpointResult = returnCode == 1 ? EndpointResult.RETURN_PLATFORM_ERROR: EndpointResult.RETURN_SERVICE_ERROR;
				
				// The header messages are joined one per line to form the exception message.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				for(String message : cheader.getMessages()) {
					pw.println(message);
				}
				pw.flush();
				
				throw new RemoteBusinessException(endpointResult, sw.toString());
			}
			
			// The loader is switched only after the header is read, so the header resolves with
			// its own loader and the result with the caller's.
			deserializer.setClassLoaderToUse(loaderToUse);
			result = (S)deserializer.readObject();
			
		} finally {
			if (oout != null) try {oout.close();}catch(Exception ex){/*intended blank*/}
			if (deserializer != null) try {deserializer.close();}catch(Exception ex){/*intended blank*/}
			if (con instanceof HttpURLConnection) con.disconnect();
		}
		return result;
	}
	
	/**
	 * Builds the header by loading headerClassName through the thread context class loader and
	 * calling its no-argument constructor. The class must implement both ContextHeader and
	 * IOmmObject, because it is cast to each type. A load or instantiation failure becomes a
	 * NestedRuntimeException. After that, the flow matches the other executeInternal.
	 */
	private static <R, S> S executeInternal(URL url, String headerClassName, String applicationName, String serviceName, String operationName, R serviceArg, ClassLoader loaderToUse) throws Exception {
		S result = null;
		ContextHeader cheader = null;
		
		try {
			cheader = (ContextHeader)Thread.currentThread().getContextClassLoader().loadClass(headerClassName).newInstance();
		} catch(Throwable th) {
			throw new NestedRuntimeException(th.getMessage(), th);
		}
		
		IOmmObject headeromm = (IOmmObject)cheader;
		// These field names are passed to IOmmObject.set as they stand, so the header class must
		// define them.
		headeromm.set("application", applicationName);
		headeromm.set("service", serviceName);
		headeromm.set("operation", operationName);
		HttpURLConnection con = null;
		ObjectOutputStream oout = null;
		OmmDeserializer deserializer = null;
		try {
			logger.debug("request url is {}.", url);
			con = (HttpURLConnection)url.openConnection();
			con.setDoOutput(true);
			
			oout = new ObjectOutputStream(con.getOutputStream());
			oout.writeObject(cheader);
			oout.flush();
			oout.reset();
			
			if (serviceArg != null) {
				oout.writeObject(serviceArg);
				oout.flush();
				oout.reset();
			}
			
			int responseCode = con.getResponseCode();
			
			if (200 != responseCode) {
				logger.error("HTTP RESPONSE CODE is {}.", responseCode);
				logger.error(con.getResponseMessage());
				throw new NestedRuntimeException(con.getResponseMessage());
			}
		
			deserializer = new OmmDeserializer(con.getInputStream(), cheader.getClass().getClassLoader());
			cheader = (ContextHeader)deserializer.readObject();
			
			// As in the other variant, an unparseable code stays 1 and is reported as
			// RETURN_PLATFORM_ERROR.
			int returnCode = 1;
			try {
				returnCode = new BigDecimal(cheader.getReturnCode()).intValue();
			} catch(NumberFormatException nfex) {
				//intended blank
			}
			
			if (returnCode != 0) {
				EndpointResult endpointResult = returnCode == 1 ? EndpointResult.RETURN_PLATFORM_ERROR: EndpointResult.RETURN_SERVICE_ERROR;
				
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				for(String message : cheader.getMessages()) {
					pw.println(message);
				}
				pw.flush();
				
				throw new RemoteBusinessException(endpointResult, sw.toString());
			}
			
			// The result class resolves through loaderToUse, which the public caller picks from
			// requiredType or serviceArg.
			deserializer.setClassLoaderToUse(loaderToUse);
			result = (S)deserializer.readObject();
			
		} finally {
			if (oout != null) try {oout.close();}catch(Exception ex){/*intended blank*/}
			if (deserializer != null) try {deserializer.close();}catch(Exception ex){/*intended blank*/}
			if (con instanceof HttpURLConnection) con.disconnect();
		}
		return result;
	}
	
	
	/**
	 * Used two ways. The (header, item) constructor carries a request to send. The (headerType,
	 * itemType) constructor is an empty slot that receiveFrom fills with the unmarshalled header
	 * and item.
	 */
	static class ServiceContent<H, T> {
		H cheader;
		T item;
		Class<H> requiredHeaderType;
		Class<T> requiredItemType;
		
		ServiceContent() { }
		
		ServiceContent(H header, T item) {
			this.cheader = header;
			this.item = item;
		}
		
		ServiceContent(Class<H> headerType, Class<T> itemType) {
			this.requiredHeaderType = headerType;
			this.requiredItemType = itemType;
		}
	}
	
	/**
	 * Marshals the header and then the item onto one stream; the receiver must read them back in
	 * the same order.
	 */
	static class RequestContentProducer<H, R> implements ContentProducer {
		
		private ServiceContent<H, R> content;
		private IBxmMarshaller marshaller;
		RequestContentProducer(ServiceContent<H, R> content, IBxmMarshaller marshaller) {
			this.content = content;
			this.marshaller = marshaller;
		}
		
		/**
		 * Any failure, even an IOException, is rethrown as a NestedRuntimeException, and execute
		 * then rethrows its RuntimeException cause.
		 */
		public void writeTo(OutputStream outStream) throws IOException {
			try {
				marshaller.marshal(content.cheader, outStream);
				marshaller.marshal(content.item, outStream);
				outStream.flush();
				
			} catch(Throwable th) {
				throw new NestedRuntimeException(th.getMessage(), th);
			}
		}
	}
	
	static class ResponseContentHandler<H, S> implements ResponseHandler<S> {
		
		private ServiceContent<H, S> content;
		private IBxmMarshaller marshaller;
		ResponseContentHandler(ServiceContent<H, S> content, IBxmMarshaller marshaller) {
			this.content = content;
			this.marshaller = marshaller;
		}
		
		/**
		 * Adapter for HttpClient: an entity-less response yields null, and the entity is always
		 * consumed afterwards so the underlying connection can be reused.
		 */
		public S handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null) return null;
			try {
				return receiveFrom(resEntity.getContent());
				
			} finally {
				EntityUtils.consume(resEntity);
			}
		}
		
		/**
		 * Reads the header first, checks its return code, and only then reads the item from the
		 * same stream. A nonzero code is thrown as a ClientProtocolException wrapping a
		 * RemoteBusinessException, which execute unwraps.
		 */
		S receiveFrom(InputStream inStream) throws ClientProtocolException, IOException {
			S result = null;
			try {
				// This line both fills the shared ServiceContent and supplies the header for the
				// return-code check.
				content.cheader = marshaller.unmarshal(content.requiredHeaderType, inStream);
				
				int returnCode = 1;
				try {
					returnCode = new BigDecimal(((ContextHeader)content.cheader).getReturnCode()).intValue();
				} catch(NumberFormatException nfex) {
					//intended blank
				}
				
				if (returnCode != 0) {
					EndpointResult endpointResult = returnCode == 1 ? EndpointResult.RETURN_PLATFORM_ERROR: EndpointResult.RETURN_SERVICE_ERROR;
					
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					for(String message : ((ContextHeader)content.cheader).getMessages()) {
						pw.println(message);
					}
					pw.flush();
					
					throw new ClientProtocolException(new RemoteBusinessException(endpointResult, sw.toString()));
				}
				
				// A void item type means the reply carries only a header, so no second unmarshal
				// is attempted.
				if (void.class != content.requiredItemType) {
					result = marshaller.unmarshal(content.requiredItemType, inStream);
					content.item = result;
				}
				
				return result;
				
			} catch(Throwable th) {
				// The return-code exception passes through unchanged, and every other failure is
				// wrapped in a NestedRuntimeException.
				if (th instanceof ClientProtocolException) throw (ClientProtocolException)th;
				throw new NestedRuntimeException(th.getMessage(), th);
			}
		}
	}
}
