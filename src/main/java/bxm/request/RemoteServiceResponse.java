package bxm.request;

/**
 * Result of a remote service call: the response header and the response item. The executors hand
 * in the failure of a call too; nothing reads it, so it is not kept.
 *
 * @param <T> response item type
 */
public class RemoteServiceResponse<T> {

	private Object responseHeader;

	private T responseItem;

	public RemoteServiceResponse() {
	}

	public RemoteServiceResponse(Object responseHeader, T responseItem, Throwable throwable) {
		this.responseHeader = responseHeader;
		this.responseItem = responseItem;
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

	public void setThrowable(Throwable throwable) {
	}
}
