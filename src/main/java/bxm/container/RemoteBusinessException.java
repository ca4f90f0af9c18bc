/*
 * Checked exception that carries the EndpointResult a remote call reported along with the message.
 * The two-argument constructor delegates with a null cause, and getEndpointResult returns exactly
 * what the thrower passed.
 */
package bxm.container;

import bxm.instance.NestedCheckedException;
import bxm.request.EndpointResult;

public class RemoteBusinessException extends NestedCheckedException {

	private static final long serialVersionUID = 5143600117669349233L;
	
	private EndpointResult endpointResult;
	
	public RemoteBusinessException(EndpointResult endpointResult, String message) {
		this(endpointResult, message, null);
	}
	
	public RemoteBusinessException(EndpointResult endpointResult, String message, Throwable cause) {
		super(message, cause);
		this.endpointResult = endpointResult;
	}
	
	public EndpointResult getEndpointResult() {
		return this.endpointResult;
	}

}
