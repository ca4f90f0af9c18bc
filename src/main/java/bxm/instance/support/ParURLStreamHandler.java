/*
 * Adds the par protocol to java.net.URL: register installs a factory that returns this handler
 * only for "par", and the handler opens each par URL as a ParURLConnection.
 */
package bxm.instance.support;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ParURLStreamHandler extends URLStreamHandler {

	/**
	 * PAR프로토콜에 대한 핸들러 등록.
	 */
	public static void register() {
		// URL.setURLStreamHandlerFactory can be called only once per JVM; a second call throws an
		// Error.
		URL.setURLStreamHandlerFactory(new ParURLStreamHandlerFactory());
	}

	public static class ParURLStreamHandlerFactory implements URLStreamHandlerFactory {
		@Override
		public URLStreamHandler createURLStreamHandler(String protocol) {
			if (protocol.equals("par")) {
				return new ParURLStreamHandler();
			}
			return null;
		}

	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new ParURLConnection(url);
	}

}
