/*
 * Mutable holder for a list of RemoteServiceResponse chunks plus end and busy flags that callers
 * set and read; it starts with an empty list and both flags false.
 */
package bxm.request;

import java.util.ArrayList;
import java.util.List;

public class ChunkedRemoteServiceResponse<T> {
	
	private List<RemoteServiceResponse<T>> responses = new ArrayList<RemoteServiceResponse<T>>();
	private boolean end;
	private boolean busy;
	
	public ChunkedRemoteServiceResponse() {
	}

	public List<RemoteServiceResponse<T>> getChunkedServiceResponses() {
		return responses;
	}

	/**
	 * Stores the given reference as is, so later changes to the caller's list show up here, and
	 * null is accepted.
	 */
	public void setChunkedServiceResponses(List<RemoteServiceResponse<T>> responses) {
		this.responses = responses;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}
}
