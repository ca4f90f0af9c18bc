/*
 * Sends a header and a request item to one remote URL as an HTTP POST, marshalling both into the
 * body, then unmarshals a response header and item and raises RemoteBusinessException when the
 * header's return code is not zero. When concurrent is positive, the constructor builds a pooled
 * Apache HttpClient capped at concurrent connections and a task executor of the same size; when
 * httpClient stays null, each call opens its own URLConnection instead. RequestContentProducer
 * writes the body, and ResponseContentHandler reads the reply into a ServiceContent that execute
 * then turns into a RemoteServiceResponse. executeChunk runs a batch over the executor and waits
 * for all of it, and a JVM shutdown hook calls shutdown to close the pool and the executor.
 */
package bxm.container;

import bxm.common.util.Assert;
import bxm.common.util.CollectionUtils;
import bxm.common.util.task.AsyncTaskExecutor;
import bxm.common.util.task.ManagedAsyncTaskExecutor;
import bxm.instance.NestedRuntimeException;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.request.ChunkedRemoteServiceResponse;
import bxm.request.ContextHeader;
import bxm.request.EndpointResult;
import bxm.request.RemoteServiceRequest;
import bxm.request.RemoteServiceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * httpを使ったpool対応access
 */
public class RemoteServiceHttpPooledExecutor<H> {

	private Logger logger = LoggerFactory.getLogger(RemoteServiceHttpPooledExecutor.class);

	/**
	 * Target of every POST; in pooled mode its host, port and protocol also define the single
	 * route the pool limits.
	 */
	private URL serviceUrl;
	
	/**
	 * Set only when concurrent > 0 and setup succeeds; shutdown sets it to null, so repeated
	 * shutdown calls skip it.
	 */
	private ThreadSafeClientConnManager connectionManager;
	/**
	 * Both execute methods branch on this: non-null takes the pooled HttpClient path, null takes
	 * the per-call URLConnection path.
	 */
	private HttpClient httpClient;
	
	/**
	 * Writes the request and reads the response, so the remote side must use the same format in
	 * both directions.
	 */
	private IBxmMarshaller marshaller;
	
	/**
	 * executeChunk asserts that a batch holds exactly this many requests.
	 */
	private int concurrent;
	
	/**
	 * Runs executeChunk's tasks; it is created only in pooled mode, so executeChunk is unusable
	 * without it.
	 */
	private AsyncTaskExecutor executor;
	
	private Thread shutdownHook;
	
	/**
	 * Timeouts in milliseconds, read once when the class loads and applied only on the
	 * URLConnection path; the default 0 means wait indefinitely.
	 */
	private final static int httpConnectTimeout = Integer.parseInt(System.getProperty("bxm.http.connectTimeout", "0"));
	private final static int httpReadTimeout = Integer.parseInt(System.getProperty("bxm.http.readTimeout", "0"));
	
	/**
	 * 						<= 0 の場合にはpoolingしない
	 * @param concurrent	1以上の場合にはpoolingする
	 */
	public RemoteServiceHttpPooledExecutor(URL serviceUrl,IBxmMarshaller marshaller,int concurrent){
		Assert.notNull(serviceUrl);
		this.serviceUrl = serviceUrl;
		this.concurrent = concurrent;
		// A null marshaller is replaced by a new OMM_FLD marshaller from the factory.
		this.marshaller = marshaller == null ? BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD) : marshaller;
		if(concurrent > 0){
			try{
				SchemeRegistry schemeRegistry = new SchemeRegistry();
			    schemeRegistry.register(
			            new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			    schemeRegistry.register(
			            new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
	
			    connectionManager = new ThreadSafeClientConnManager(schemeRegistry);
			    
			    HttpHost host = new HttpHost(serviceUrl.getHost(),serviceUrl.getPort(),serviceUrl.getProtocol());
			    // The route is marked secure when the URL protocol is https, so it matches the
			    // route HttpClient uses for this host.
			    HttpRoute route = new HttpRoute(host, null, "https".equalsIgnoreCase(serviceUrl.getProtocol()));
			    // Per-route and total limits are both concurrent; with concurrent = 4, a fifth
			    // simultaneous request waits for a pooled connection to free up.
			    connectionManager.setMaxForRoute(route, concurrent);
			    connectionManager.setMaxTotal(concurrent);
	
			    httpClient = new DefaultHttpClient(connectionManager);
			    
			    executor = ManagedAsyncTaskExecutor.queuedConcurrentExecutor("AsyncTaskExecutor", concurrent, concurrent, Long.MAX_VALUE, 2, null);
			    
			    logger.debug("httpClient for pooled[{}] connected httpclient created.",concurrent);
			}catch(Throwable th){
				// The failure is only logged: the object is still built, and if it failed before
				// httpClient was assigned, calls fall back to URLConnection.
				logger.error("RemoteServiceHttpPooledExecutor creation is failed.",th);
			}
		}
		
		// Registered for every instance, pooled or not; shutdown removes it again so it does not
		// linger after an explicit shutdown.
		shutdownHook = new Thread(new Runnable(){
			public void run(){
				RemoteServiceHttpPooledExecutor.this.shutdown();
			}
		});
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}
	
	/**
	 * response bodyのデータを生データで受け取るhandlerを指定することのできるexecute
	 * @param <T>
	 */
	public <T> void execute(RemoteRequestHandler producer,RemoteResponseHandler<T> handler) throws IOException,RemoteBusinessException{
		Assert.notNull(producer);
		Assert.notNull(handler);
		if(httpClient != null){
			HttpPost httpPost = null;
			try{
				httpPost = new HttpPost(serviceUrl.toExternalForm());
		        HttpEntity reqEntity = new EntityTemplate(producer);
		        httpPost.setEntity(reqEntity);
	
		        // HttpClient calls the handler while the response is open and returns the
		        // connection to the pool once the handler finishes.
		        httpClient.execute(httpPost, handler);
			}catch(Exception e){
				// Aborting drops the connection instead of returning it to the pool in an unknown
				// state.
				if(httpPost != null) httpPost.abort();
				Throwable cause = null;
				// Undoes the wrapping done by the handlers: a non-zero return code arrives as
				// ClientProtocolException around RemoteBusinessException and is rethrown bare. A
				// NestedRuntimeException is unwrapped only when its cause is unchecked, so a
				// marshal IOException inside one ends as UndeclaredThrowableException.
				if(e instanceof ClientProtocolException && (cause = ((ClientProtocolException)e).getCause()) != null && cause instanceof RemoteBusinessException){
					throw (RemoteBusinessException)cause;
				}else if(e instanceof NestedRuntimeException && (cause = ((NestedRuntimeException)e).getCause()) != null 
						&& cause instanceof RuntimeException){
					throw (RuntimeException)cause;
				}else if(e instanceof IOException){
					throw (IOException) e;
				}
				throw new UndeclaredThrowableException(e);
			}
		}else{
			URLConnection con = null;
			OutputStream outStream = null;
			InputStream inStream = null;
			try{
				// Fallback path: one connection per call, closed in finally, with the configured
				// timeouts.
				con = serviceUrl.openConnection();
				con.setConnectTimeout(httpConnectTimeout);
				con.setReadTimeout(httpReadTimeout);
				con.setDoOutput(true);

				outStream = con.getOutputStream();
				// The body must be fully written before getInputStream, which completes the
				// request and starts reading the reply.
				producer.writeTo(outStream);
				inStream = con.getInputStream();
				handler.receiveFrom(inStream);
			}catch(Exception e){
				Throwable cause = null;
				if(e instanceof ClientProtocolException && (cause = ((ClientProtocolException)e).getCause()) != null && cause instanceof RemoteBusinessException){
					throw (RemoteBusinessException)cause;
				}else if(e instanceof NestedRuntimeException && (cause = ((NestedRuntimeException)e).getCause()) != null 
						&& cause instanceof RuntimeException){
					throw (RuntimeException)cause;
				}else if(e instanceof IOException){
					throw (IOException) e;
				}
				throw new UndeclaredThrowableException(e);
			}finally{
				if(outStream != null)try{outStream.close();}catch(Exception e){}
				if(inStream != null)try{inStream.close();}catch(Exception e){}
				// Only HttpURLConnection has disconnect; other URL schemes only get their streams
				// closed.
				if(con instanceof HttpURLConnection) ((HttpURLConnection)con).disconnect();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public <R,S> RemoteServiceResponse<S> execute(H header,R requestItem,Class<S> requiredType) throws IOException,RemoteBusinessException{

		Assert.notNull(header);
		Assert.notNull(requestItem);
		Assert.notNull(requiredType);
		
		// The response header is expected to have the same runtime class as the request header.
		ServiceContent<S> response = new ServiceContent<S>((Class<H>) header.getClass(),requiredType);
		if(httpClient != null){
			HttpPost httppost = null;
			ManagedClientConnection mcon = null;
			try{
				httppost = new HttpPost(serviceUrl.toExternalForm());
		        
		        // The body carries the header and then the item; receiveFrom reads the reply in
		        // the same order.
		        RequestContentProducer<R> cp = new RequestContentProducer<R>(new ServiceContent<R>(header,requestItem)); 
		        HttpEntity reqEntity = new EntityTemplate(cp);
		        httppost.setEntity(reqEntity);
	
		        // The handler fills the cheader and item fields of response, which the next lines
		        // read back.
		        ResponseContentHandler<S> handler = new ResponseContentHandler<S>(response);

		        httpClient.execute(httppost, handler);
	
		        // The item stays null when requiredType is void.class, or when the reply had no
		        // entity.
		        return new RemoteServiceResponse<S>(response.cheader,response.item,null);
			}catch(Exception e){
				// Failures are logged here before they are rethrown, so executeChunk's own log
				// shows them a second time.
				logger.error("remote serivce[{}] execution is faild.",serviceUrl,e);
				if(httppost != null) httppost.abort();
				Throwable cause = null;
				if(e instanceof ClientProtocolException && (cause = ((ClientProtocolException)e).getCause()) != null && cause instanceof RemoteBusinessException){
					throw (RemoteBusinessException)cause;
				}else if(e instanceof NestedRuntimeException && (cause = ((NestedRuntimeException)e).getCause()) != null 
						&& cause instanceof RuntimeException){
					throw (RuntimeException)cause;
				}else if(e instanceof IOException){
					throw (IOException) e;
				}
				throw new UndeclaredThrowableException(e);
			}finally{
				if(mcon != null)mcon.releaseConnection();
			}
		}else{
			URLConnection con = null;
			OutputStream outStream = null;
			InputStream inStream = null;
			try{
				con = serviceUrl.openConnection();
				con.setConnectTimeout(httpConnectTimeout);
				con.setReadTimeout(httpReadTimeout);
				con.setDoOutput(true);
				
				outStream = con.getOutputStream();
				RequestContentProducer<R> cp = new RequestContentProducer<R>(new ServiceContent<R>(header,requestItem)); 
				cp.writeTo(outStream);
				inStream = con.getInputStream();
				ResponseContentHandler<S> handler = new ResponseContentHandler<S>(response);
				
		        // Called directly rather than through handleResponse, so the null-entity check
		        // does not apply on this path.
		        handler.receiveFrom(inStream);
	
		        return new RemoteServiceResponse<S>(response.cheader,response.item,null);
			}catch(Exception e){
				logger.error("remote serivce[{}] execution is faild.",serviceUrl,e);
				Throwable cause = null;
				if(e instanceof ClientProtocolException && (cause = ((ClientProtocolException)e).getCause()) != null && cause instanceof RemoteBusinessException){
					throw (RemoteBusinessException)cause;
				}else if(e instanceof NestedRuntimeException && (cause = ((NestedRuntimeException)e).getCause()) != null 
						&& cause instanceof RuntimeException){
					throw (RuntimeException)cause;
				}else if(e instanceof IOException){
					throw (IOException) e;
				}
				throw new UndeclaredThrowableException(e);
			}finally{
				if(outStream != null)try{outStream.close();}catch(Exception e){}
				if(inStream != null)try{inStream.close();}catch(Exception e){}
				if(con instanceof HttpURLConnection) ((HttpURLConnection)con).disconnect();
			}
		}
	}
	
	public <R,S> ChunkedRemoteServiceResponse<S> executeChunk(List<RemoteServiceRequest<R,S>> requests) throws Exception{
		
		// Exactly concurrent requests are required (e.g. concurrent 3 needs 3), and the pooled
		// client must exist.
		Assert.notEmpty(requests);
		Assert.state(!CollectionUtils.isEmpty(requests) && this.concurrent == requests.size());
		Assert.notNull(httpClient);

		ChunkedRemoteServiceResponse<S> chunk = new ChunkedRemoteServiceResponse<S>();
		// Each slot is added before its task runs, so responses.get(i) always belongs to
		// requests.get(i) whatever order the tasks finish in.
		List<RemoteServiceResponse<S>> responses = new ArrayList<RemoteServiceResponse<S>>();
		chunk.setChunkedServiceResponses(responses);
		// start holds every task until the whole batch is queued; finish counts one per request.
		final CountDownLatch start = new CountDownLatch(1);
		final CountDownLatch finish = new CountDownLatch(requests.size());
		for(RemoteServiceRequest<R,S> remoteRequest : requests){
			final RemoteServiceRequest<R,S> request = remoteRequest;
			final RemoteServiceResponse<S> response = new RemoteServiceResponse<S>();
			responses.add(response);
			executor.execute(new Runnable(){
				@SuppressWarnings("unchecked")
				public void run(){
					try{
						// If interrupted while waiting, the task logs it and still runs its
						// request.
						start.await();
					} catch (InterruptedException e) {
						RemoteServiceHttpPooledExecutor.this.logger.error(e.getMessage(),e);
					}
					try{
						RemoteServiceResponse<S> res = RemoteServiceHttpPooledExecutor.this.execute((H) request.getHeader(),request.getItem(),request.getRequiredType());
						response.setResponseHeader(res.getResponseHeader());
						response.setResponseItem(res.getResponseItem());
					}catch(Throwable th){
						// A failure is stored on its own slot rather than thrown, so callers must
						// check each response; finally still counts down after the return.
						response.setThrowable(th);
						RemoteServiceHttpPooledExecutor.this.logger.error("remote service execution is failed.",th);
						return;
					}finally{
						finish.countDown();
					}
				}
			},0);
		}
		start.countDown();
		// busy stays true and end stays false only while the caller waits for the batch.
		chunk.setBusy(true);
		chunk.setEnd(false);
		try{
			// If interrupted, the chunk is still marked ended and returned, even though some slots
			// may not be filled yet.
			finish.await();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
		}finally{
			chunk.setBusy(false);
			chunk.setEnd(true);
		}
		return chunk;
	}
	
	public void shutdown(){
		// Removing the hook first keeps a manual shutdown from leaving a hook that would run
		// shutdown again at JVM exit.
		if(shutdownHook != null){
			try{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}catch(IllegalStateException e){
				// JVM is already shutting down; the hook cannot be removed.
			}
		}
		if(connectionManager != null){
			logger.debug("connectionManager for url[{}] will be shutdown",serviceUrl);
			connectionManager.shutdown();
			// Fields are set to null so a second call, such as the hook after a manual call, does
			// nothing.
			connectionManager = null;
		}
		if(executor != null){
			logger.debug("executor for url[{}] will be shutdown",serviceUrl);
			executor.close();
			executor = null;
		}
	}
	
	/**
	 * Serves both as the EntityTemplate producer on the pooled path and as a direct writer on the
	 * URLConnection path.
	 */
	class RequestContentProducer<R> implements ContentProducer{
		
		private ServiceContent<R> content;
		
		RequestContentProducer(ServiceContent<R> content){
			this.content = content;
		}
		
		public void writeTo(OutputStream outStream) throws IOException {
			try{
				//send context header and item
				marshaller.marshal(content.cheader, outStream);
				marshaller.marshal(content.item, outStream);
				outStream.flush();
			}catch(Throwable th){
				// Every failure, IOException included, leaves as NestedRuntimeException, which
				// execute unwraps only when its cause is unchecked.
				throw new NestedRuntimeException(th.getMessage(),th);
			}
		}
		
	}
	
	/**
	 * responseのストリーム処理の共通部を定義
	 */
	class ResponseContentHandler<S> implements ResponseHandler<S>{

		private ServiceContent<S> content;
		
		ResponseContentHandler(ServiceContent<S> content){
			this.content = content;
		}
		
		/**
		 * With no entity it returns null without touching content, so execute returns a response
		 * whose header and item are both null.
		 */
		public S handleResponse(HttpResponse response) throws ClientProtocolException,
				IOException {
            HttpEntity resEntity = response.getEntity();

            if(resEntity == null){
               return null;
            }
            try{
            	return receiveFrom(resEntity.getContent());
            }finally{
               // Reads out whatever is left of the body so the pooled connection can be reused.
               EntityUtils.consume(resEntity);
            }
		}
		
		S receiveFrom(InputStream inStream) throws ClientProtocolException,IOException{
            S result = null;
			try{
                content.cheader = marshaller.unmarshal(content.requiredHeaderType, inStream);
                
                //check response code
                int returnCode = 1;
                try{
                	// The code goes through BigDecimal and then intValue: "0" succeeds, "1.9"
                	// becomes 1 (platform error) and "2" is a service error. A non-numeric code is
                	// also treated as 1, while a null code throws and ends up wrapped below.
                	returnCode = new BigDecimal(((ContextHeader) content.cheader).getReturnCode()).intValue();
                }catch(NumberFormatException e){
                	returnCode = 1;
                }
                if(returnCode != 0){
                	//throw error
                	EndpointResult endpointResult = returnCode == 1
                									? EndpointResult.RETURN_PLATFORM_ERROR
                									: EndpointResult.RETURN_SERVICE_ERROR;
                	StringWriter sw = new StringWriter();
                	PrintWriter pw = new PrintWriter(sw);
                	// Header messages are joined one per line into the exception text.
                	for(String message : ((ContextHeader) content.cheader).getMessages()){
                		pw.println(message);
                	}
                	pw.flush();
                	// Wrapped so it fits ResponseHandler's checked exceptions; execute unwraps it
                	// back to RemoteBusinessException.
                	throw new ClientProtocolException(new RemoteBusinessException(endpointResult,sw.toString()));
                }
                	
                // A requiredItemType of void.class skips the body after the header and returns
                // null.
                if(void.class != content.requiredItemType){
                    result = marshaller.unmarshal(content.requiredItemType, inStream);
                    content.item = result;
                }
	            
	            return result;
			}catch(Throwable th){
				// Business errors pass through as they are; anything else becomes
				// NestedRuntimeException for execute to unwrap.
				if(th instanceof ClientProtocolException) throw (ClientProtocolException)th;
				throw new NestedRuntimeException(th.getMessage(),th);
			}
		}
		
	}
	
	/**
	 * Used two ways: a request carries header and item, while a response starts with only the
	 * expected types and receiveFrom fills in header and item. Being an inner class, H is the
	 * outer executor's header type.
	 */
	class ServiceContent<T>{
		H cheader;
		T item;
		Class<H> requiredHeaderType;
		Class<T> requiredItemType;
		ServiceContent(){
			
		}
		ServiceContent(H header,T item){
			this.cheader = header;
			this.item = item;
		}
		ServiceContent(Class<H> headerType,Class<T> itemType){
			this.requiredHeaderType = headerType;
			this.requiredItemType = itemType;
		}
	}
	
}
