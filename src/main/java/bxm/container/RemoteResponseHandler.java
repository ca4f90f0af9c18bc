/*
 * Contract for reading a result from a raw stream, in addition to HttpClient's response callback.
 */
package bxm.container;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ResponseHandler;

public interface RemoteResponseHandler<T> extends ResponseHandler<T> {

	T receiveFrom(InputStream inStream) throws IOException;
	
}
