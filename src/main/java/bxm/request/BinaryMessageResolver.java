/*
 * Contract for turning binary input for a target class into a ResolvedRequest, and for writing the
 * matching ResolvedResponse to an output stream.
 */
package bxm.request;

import bxm.container.ApplicationContainer;

import java.io.InputStream;
import java.io.OutputStream;

public interface BinaryMessageResolver {
	
	public ResolvedRequest resolveBinaryRequest(Class<?> clazz, InputStream is, ApplicationContainer container, String encoding) throws Exception;
	
	public void resolveBinaryResponse(ResolvedRequest request, ResolvedResponse response, OutputStream os) throws Exception;
}
