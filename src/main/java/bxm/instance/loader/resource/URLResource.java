/*
 * Wraps one URL as a resource. For the "file" protocol, checks use a File made from the URL; other
 * protocols open a connection and close any stream opened. Equality and hashing go by the URL's
 * string form.
 */
package bxm.instance.loader.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Resource over a URL.
 */
public class URLResource implements Resource {

	private final URL url;

	public URLResource(URL url) {
		// A null URL is rejected at construction, so later calls can use url without checks.
		if (url == null) {
			throw new IllegalArgumentException("URL can not be null.");
		}
		this.url = url;
	}

	@Override
	public boolean exists() {
		// File URLs are checked on disk without opening a stream.
		if (ResourceLoader.URL_PROTOCOL_FILE.equals(url.getProtocol())) {
			return toFile().exists();
		}
		InputStream in = null;
		// For other protocols existence means a stream can be opened; any IOException counts as
		// absent.
		try {
			in = url.openConnection().getInputStream();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	@Override
	public boolean isReadable() {
		if (ResourceLoader.URL_PROTOCOL_FILE.equals(url.getProtocol())) {
			File file = toFile();
			// A directory is never readable, even when canRead is true.
			return file.canRead() && !file.isDirectory();
		}
		return exists();
	}

	@Override
	public URL getURL() throws IOException {
		return url;
	}

	@Override
	public long lastModified() throws IOException {
		if (ResourceLoader.URL_PROTOCOL_FILE.equals(url.getProtocol())) {
			File file = toFile();
			// A missing file throws instead of returning File.lastModified's 0.
			if (!file.exists()) {
				throw new IOException("[" + url + "] does not exist.");
			}
			return file.lastModified();
		}
		URLConnection con = url.openConnection();
		// Caching is off so the header reflects the current resource.
		con.setUseCaches(false);
		try {
			return con.getLastModified();
		} finally {
			// opening the connection for the header may open the stream too
			try {
				closeQuietly(con.getInputStream());
			} catch (IOException e) {
			}
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		URLConnection con = url.openConnection();
		// Caching is off so a fresh stream is read each time; the caller closes it.
		con.setUseCaches(false);
		return con.getInputStream();
	}

	@Override
	public String getFileName() {
		String path = url.getPath();
		int idx = path.lastIndexOf('/');
		return (idx >= 0) ? path.substring(idx + 1) : path;
	}

	private File toFile() {
		try {
			// The URI's scheme-specific part decodes escapes such as "%20"; the raw URL file is
			// the fallback for URLs that are not valid URIs.
			return new File(url.toURI().getSchemeSpecificPart());
		} catch (URISyntaxException e) {
			return new File(url.getFile());
		}
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Compares string forms instead of URL.equals, which may resolve host names.
		return (obj == this) || (obj instanceof URLResource && url.toString().equals(((URLResource) obj).url.toString()));
	}

	@Override
	public int hashCode() {
		return url.toString().hashCode();
	}

	@Override
	public String toString() {
		return "URL [" + url + "]";
	}
}
