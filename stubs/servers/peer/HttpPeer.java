// Stand-in for another framework instance's HTTP endpoint, the peer of the remote executors
// (RemoteOnlineExecutor, RemoteContainerServiceExecutor, RemoteServiceHttpPooledExecutor), on the
// test class path only. Not a server's code: it resolves and runs requests with this framework.
package peer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import bxm.container.ApplicationContainer;
import bxm.container.JobRunner;
import bxm.container.OnDemandCommandOption;
import bxm.container.OnDemandJobCommand;
import bxm.container.OnDemandStatus;
import bxm.container.ServiceExecutor;
import bxm.instance.InvalidCommandException;
import bxm.request.ContextHeader;
import bxm.request.EndpointResult;
import bxm.request.ExceptionResolver;
import bxm.request.JsonMessageResolver;
import bxm.request.OmmDeserializer;
import bxm.request.RequestResolver;
import bxm.request.RequestTrace.MessageType;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.ResponseResolver;

/**
 * Listens on a free port of 127.0.0.1. The path picks the wire format: /json, /xml, /fld,
 * /serialized (header then item, as the executors write them; ?encoding= gives the charset of /xml
 * and /fld), and /batch (a serialized OnDemandJobCommand). Requests are
 * resolved and answered with the container's configured resolvers and run by ServiceExecutor; a
 * failure goes back in the response header (return code and messages). Each option of a batch
 * command goes to the JobRunner (command = option name, arguments = job name and parameters); the
 * command comes back with COMPLETED, or INVALID_JOB with the reason when the runner rejects it.
 */
public class HttpPeer {

	private final ApplicationContainer container;
	private final JobRunner jobRunner;
	private final HttpServer server;

	public HttpPeer(ApplicationContainer container, JobRunner jobRunner) throws IOException {
		this.container = container;
		this.jobRunner = jobRunner;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				HttpPeer.this.handle(exchange);
			}
		};
		for (String path : new String[] { "/json", "/xml", "/fld", "/serialized", "/batch" }) {
			server.createContext(path, handler);
		}
		server.start();
	}

	public URL url(String pathAndQuery) throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String format = exchange.getHttpContext().getPath().substring(1);
		String query = exchange.getRequestURI().getQuery();
		String charset = query != null && query.startsWith("encoding=") ? query.substring("encoding=".length()) : null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if ("batch".equals(format)) {
				batch(exchange.getRequestBody(), out);
			} else {
				service(format, charset, exchange.getRequestBody(), exchange.getRemoteAddress().getAddress().getHostAddress(), out);
			}
			exchange.sendResponseHeaders(200, out.size());
			exchange.getResponseBody().write(out.toByteArray());
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		}
		exchange.close();
	}

	private void service(String format, String charset, InputStream in, String remoteAddr, OutputStream out) throws Exception {
		Class<?> headerClass = Class.forName(container.getRequestHeaderClassName());
		Object requestResolver = Class.forName(container.getRequestResolverClassName()).newInstance();
		Object responseResolver = Class.forName(container.getResponseResolverClassName()).newInstance();
		MessageType type = "json".equals(format) ? MessageType.JSON : "xml".equals(format) ? MessageType.XML
				: "fld".equals(format) ? MessageType.FLD : MessageType.SERIALIZED_OBJ;
		ResolvedRequest request = null;
		ResolvedResponse response;
		try {
			switch (type) {
			case JSON:
				request = ((JsonMessageResolver) requestResolver).resolveJsonRequest(headerClass, in, container, remoteAddr);
				break;
			case XML:
				request = ((RequestResolver) requestResolver).resolveXmlRequest(headerClass, in, charset, container, remoteAddr);
				break;
			case FLD:
				request = ((RequestResolver) requestResolver).resolveFldRequest(headerClass, in, charset, container, remoteAddr);
				break;
			default:
				request = ((RequestResolver) requestResolver).resolveSerializedObjectRequest(headerClass, in, container, remoteAddr);
			}
			Object result = ServiceExecutor.execute(container, request);
			response = new ResolvedResponse(request.header, result, EndpointResult.RETURN_OK, type);
		} catch (Exception e) {
			ExceptionResolver exceptionResolver = (ExceptionResolver) Class.forName(container.getExceptionResolverClassName()).newInstance();
			ContextHeader header = request != null ? request.header : (ContextHeader) headerClass.newInstance();
			response = new ResolvedResponse(header, null, EndpointResult.RETURN_SERVICE_ERROR, e, type, exceptionResolver);
		}
		switch (type) {
		case JSON:
			((JsonMessageResolver) responseResolver).resolveJsonResponse(request, response, out);
			break;
		case XML:
			((ResponseResolver) responseResolver).setHeaderFieldProperties(container.getHeaderFieldProperties());
			((ResponseResolver) responseResolver).resolveXmlResponse(request, response, out, charset);
			break;
		case FLD:
			((ResponseResolver) responseResolver).resolveFldResponse(request, response, out, charset);
			break;
		default:
			((ResponseResolver) responseResolver).resolveSerializedObjectResponse(request, response, out);
		}
	}

	private void batch(InputStream in, OutputStream out) throws Exception {
		OmmDeserializer deserializer = new OmmDeserializer(in, OnDemandJobCommand.class.getClassLoader());
		OnDemandJobCommand command = (OnDemandJobCommand) deserializer.readObject();
		String[] parameters = command.getParameters() == null ? new String[0] : command.getParameters();
		String[] arguments = new String[parameters.length + 1];
		arguments[0] = command.getJobName();
		System.arraycopy(parameters, 0, arguments, 1, parameters.length);
		OnDemandStatus status = OnDemandStatus.COMPLETED;
		try {
			for (OnDemandCommandOption option : command.getOptions()) {
				jobRunner.runBatchCommand(option.name(), arguments);
			}
		} catch (InvalidCommandException e) {
			status = new OnDemandStatus(OnDemandStatus.INVALID_JOB.getCode(), e.getMessage());
		}
		command.setResultStatus(status);
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(command);
		oout.flush();
	}
}
