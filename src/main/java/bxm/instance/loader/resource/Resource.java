package bxm.instance.loader.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Handle of a resource located by a URL, e.g. a class file or a properties file.
 */
public interface Resource {

	boolean exists();

	boolean isReadable();

	URL getURL() throws IOException;

	long lastModified() throws IOException;

	InputStream getInputStream() throws IOException;

	/**
	 * The last path segment of the resource location.
	 */
	String getFileName();
}
