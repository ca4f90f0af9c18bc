package bxm.instance.loader.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import bxm.instance.loader.classloading.instrument.ClassResourceReader;

/**
 * Source of the bytes of one class found on an application class path entry.
 */
public abstract class ClassSource {

	/** Binary name of the class. */
	protected String name;
	/** Location of the class bytes, null when unknown. */
	protected URL url;
	/** Class path entry the class was found in. */
	protected URL base;

	protected ClassSource(String name) {
		this.name = name;
	}

	protected ClassSource(URL base, String name) {
		this.base = base;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public URL getURL() {
		return url;
	}

	/**
	 * URL of the code source the class is defined with.
	 */
	public URL getCodeSourceURL() {
		return base != null ? base : url;
	}

	/**
	 * Bytes of the class, read from the stream; null when the source offers no buffer.
	 */
	public ByteBuffer getByteBuffer() throws IOException {
		// The reader closes the stream.
		return ByteBuffer.wrap(ClassResourceReader.readClassResource(getInputStream()));
	}

	public abstract CodeSigner[] getCodeSigners();

	public abstract Certificate[] getCertificates();

	public abstract Manifest getManifest() throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	public abstract int getContentLength() throws IOException;

	public abstract long lastModified();

	public abstract void close();
}
