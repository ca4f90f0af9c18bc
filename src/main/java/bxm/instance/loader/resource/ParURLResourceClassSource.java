/*
 * A class source whose content, length and manifest come from a ParURLConnection that is opened
 * lazily on the given URL and then reused for every call. It has no signers, certificates or
 * modification time, and its code source is the base it was given.
 */
package bxm.instance.loader.resource;

import bxm.instance.support.ParURLConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

public class ParURLResourceClassSource extends ClassSource {

    private ParURLConnection puc;

    public ParURLResourceClassSource(URL base, URL url, String name) {
        super(base, name);
        this.url = url;
    }

    @Override
	public Manifest getManifest() throws IOException {
        return cachedURLConnection().getParFile().getManifest();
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
	public Certificate[] getCertificates() {
        return null;
    }

    @Override
	public InputStream getInputStream() throws IOException {
        return cachedURLConnection().getInputStream();
    }

    @Override
	public int getContentLength() throws IOException {
        return cachedURLConnection().getContentLength();
    }

    @Override
	public long lastModified() {
        // Always -1; no time is taken from the connection.
        return -1;
    }


    @Override
	public void close() {
    
    }

    @Override
	public String toString() {
        if (url != null) return url.toString();
        return "Unknown URLClassSource";
    }
    
    /**
     * Synchronized so that concurrent first calls open only one connection; the URL's handler must
     * yield a ParURLConnection, or the cast throws ClassCastException.
     */
    private synchronized ParURLConnection cachedURLConnection() throws IOException {
        if (puc == null){
            puc = (ParURLConnection)url.openConnection();
        }
        return puc;
    }

}
