/*
 * Contract for writing a request body to a raw stream, matching HttpClient's ContentProducer
 * method.
 */
package bxm.container;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

public interface RemoteRequestHandler extends ContentProducer {

	void writeTo(OutputStream outStream) throws IOException;
	
}
