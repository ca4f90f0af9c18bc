/*
 * A class source that resolves a name against a base URL and reads the resource through a single
 * URLConnection. That connection is opened lazily with caching off and reused for both length and
 * stream. No manifest, signers, certificates or byte buffer are offered; the code source is the
 * base, and the modification time is whatever setLastModified last stored.
 */
package bxm.instance.loader.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLResourceClassSource extends ClassSource {
	
	private Logger logger = LoggerFactory.getLogger( URLResourceClassSource.class );
	
    private URLConnection cuc;
    private long lastMod;

    public URLResourceClassSource(URL base, String name, URLStreamHandlerFactory factory) {
        super(name);
        this.base = base;
        try {
        	// Relative names resolve against base by the usual URL rules, with the factory's
        	// handler for this URL only (the JVM-wide factory can be set once). On failure url
        	// stays null.
        	this.url = new URL(base, name, (factory != null) ? factory.createURLStreamHandler(base.getProtocol()) : null);
        } catch (MalformedURLException e) {
            logger.warn("Invalid URLResourceClassSource requested. [{} / {}]", base, name);
        }
    }
    
    
	@Override
	public Manifest getManifest() throws IOException {
		return null;
	}

	@Override
	public CodeSigner[] getCodeSigners() {
		return null;
	}

	@Override
	public URL getCodeSourceURL() {
		return base;
	}
	
	@Override
	public ByteBuffer getByteBuffer() {
		return null;
	}

	@Override
	public Certificate[] getCertificates() {
		return null;
	}

	@Override
	public int getContentLength() throws IOException {
		// -1 when the connection doesn't know the length.
		return cachedURLConnection().getContentLength();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return cachedURLConnection().getInputStream();
	}

    public void setLastModified(long mod) {
        this.lastMod = mod;
    }

	@Override
	public long lastModified() {
		// 0 until setLastModified is called.
		return lastMod;
	}

	@Override
	public void close() {
		// Only an HTTP connection that was actually opened is disconnected; other connection types
		// are left as they are.
		if( cuc != null && cuc instanceof HttpURLConnection ) {
			( (HttpURLConnection) cuc).disconnect();
		}
	}

    @Override
	public String toString() {
        if (url != null) return url.toString();
        return "Unknown URLClassSource";
    }
    
    /**
     * Synchronized so that concurrent first calls share one connection; caching is turned off
     * before anything is read, so the connection doesn't serve a cached copy of the resource.
     */
    private synchronized URLConnection cachedURLConnection() throws IOException {
        if (cuc == null){
            cuc = url.openConnection();
            cuc.setUseCaches( false );
        }
        return cuc;
    }
}
