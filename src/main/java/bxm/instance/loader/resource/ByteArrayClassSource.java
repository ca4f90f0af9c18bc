/*
 * A class source backed by an in-memory byte array. It has no signers, certificates or manifest,
 * and its modification time is fixed at construction.
 */
package bxm.instance.loader.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

public class ByteArrayClassSource extends ClassSource {
    private byte[] bytes;
    private long lastMod;

    public ByteArrayClassSource(byte[] source, String name) {
        super(name);
        this.bytes = source;
        this.lastMod = System.currentTimeMillis();
    }

    @Override
	public CodeSigner[] getCodeSigners() {
        return null;
    }

    @Override
	public Certificate[] getCertificates() {
        return null;
    }

    @Override
	public Manifest getManifest() throws IOException {
        return null;
    }

    @Override
	public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }

    @Override
	public int getContentLength() throws IOException {
        if (bytes == null) {
            // A null array is replaced with an empty one, so the length is 0 and any later stream
            // reads nothing.
            bytes= new byte[0];
        }
        return bytes.length;
    }

    @Override
	public long lastModified() {
        return lastMod;
    }

    /**
     * Nothing to release; the array stays readable after close.
     */
    @Override
	public void close() {
        
    }
}
