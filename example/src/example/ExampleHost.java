/*
 * Builds a stand-alone container from two file paths, then turns each further argument, a JSON
 * request, into a printed JSON response. handle loads the header, request, response and exception
 * resolver classes named by the container configuration. It resolves and executes the request, and
 * on any failure builds an error response whose header is the resolved request's header when one
 * exists. The deploy home is cleared after the last request has been handled.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ServiceExecutor;
import bxm.request.ContextHeader;
import bxm.request.EndpointResult;
import bxm.request.ExceptionResolver;
import bxm.request.JsonMessageResolver;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;

/**
 * Plays the host's part (the web endpoint that would call the framework): it turns each JSON request
 * into a ResolvedRequest with the configured resolvers, runs it and prints the JSON response.
 * Usage: example.ExampleHost instance-config application-home json-request...
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		ApplicationContainer container = ApplicationContainerLoader.createStandAloneApplicationContainer(
				new File(args[0]).toURI().toURL(), new File(args[1]).toURI().toURL());
		// Arguments from index 2 on are requests, so with exactly two arguments nothing is
		// executed.
		for (int i = 2; i < args.length; i++) {
			System.out.println(handle(container, args[i]));
		}
		container.clearDeployHome();
	}

	public static String handle(ApplicationContainer container, String json) throws Exception {
		Class<?> headerClass = Class.forName(container.getRequestHeaderClassName());
		JsonMessageResolver requestResolver = (JsonMessageResolver) Class.forName(container.getRequestResolverClassName()).newInstance();
		JsonMessageResolver responseResolver = (JsonMessageResolver) Class.forName(container.getResponseResolverClassName()).newInstance();
		ResolvedRequest request = null;
		ResolvedResponse response;
		try {
			request = requestResolver.resolveJsonRequest(headerClass, new ByteArrayInputStream(json.getBytes("UTF-8")), container, "127.0.0.1");
			Object result = ServiceExecutor.execute(container, request);
			response = new ResolvedResponse(request.header, result, EndpointResult.RETURN_OK, RequestTrace.MessageType.JSON);
		} catch (Exception e) {
			// the failure is resolved into the messages of the response header
			ExceptionResolver exceptionResolver = (ExceptionResolver) Class.forName(container.getExceptionResolverClassName()).newInstance();
			// If resolving the request itself failed, request is still null, so a fresh header is
			// built from the configured class, which needs a no-argument constructor.
			ContextHeader header = request != null ? request.header : (ContextHeader) headerClass.newInstance();
			response = new ResolvedResponse(header, null, EndpointResult.RETURN_SERVICE_ERROR, e, RequestTrace.MessageType.JSON, exceptionResolver);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// request is still null here when resolving the request failed.
		responseResolver.resolveJsonResponse(request, response, out);
		return out.toString("UTF-8");
	}
}
