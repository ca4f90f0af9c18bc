package bxm.request;

/**
 * Result of a remote service call: the response header, the response item, and the failure if
 * the call failed.
 *
 * @param <T> response item type
 */
public class RemoteServiceResponse<T> {

	private Object responseHeader;

	private T responseItem;

	private Throwable throwable;

	public RemoteServiceResponse() {
	}

	public RemoteServiceResponse(Object responseHeader, T responseItem, Throwable throwable) {
		this.responseHeader = responseHeader;
		this.responseItem = responseItem;
		this.throwable = throwable;
	}

	public Object getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(Object responseHeader) {
		this.responseHeader = responseHeader;
	}

	public T getResponseItem() {
		return responseItem;
	}

	public void setResponseItem(T responseItem) {
		this.responseItem = responseItem;
	}

	/**
	 * @return the failure of the call, or null if it succeeded
	 */
	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
