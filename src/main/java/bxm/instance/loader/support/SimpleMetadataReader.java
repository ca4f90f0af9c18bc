/*
 * Parses a class file's bytes once with ASM into an AnnotationMetadataReadingVisitor and returns
 * that one visitor as both the class and the annotation metadata, alongside the timestamp given at
 * construction and a resource URL that can be replaced later.
 */
package bxm.instance.loader.support;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.objectweb.asm.ClassReader;

import bxm.instance.loader.classloading.instrument.ClassResourceReader;

/**
 * MetadataReader reading a class file with ASM, without loading the class.
 */
public class SimpleMetadataReader implements MetadataReader {

	private final AnnotationMetadataReadingVisitor metadata;

	/**
	 * Volatile so that a URL replaced through setResourceURL is seen by other threads that read
	 * the same reader.
	 */
	private volatile URL resourceURL;

	private final Long lastModified;

	/**
	 * Reads the class bytes from the stream, which is closed afterwards.
	 */
	public SimpleMetadataReader(InputStream inStream, URL resourceURL, Long lastModified, ClassLoader classLoader) throws IOException {
		byte[] bytes = ClassResourceReader.readClassResource(inStream);
		this.metadata = new AnnotationMetadataReadingVisitor(classLoader);
		try {
			// Skipping method bodies, debug info and frames limits parsing to declarations and
			// annotations; ASM reports a malformed class as a RuntimeException, which is rethrown
			// as IOException with the URL.
			new ClassReader(bytes).accept(this.metadata, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		} catch (RuntimeException e) {
			throw new IOException("class file [" + resourceURL + "] can not be parsed.", e);
		}
		this.resourceURL = resourceURL;
		this.lastModified = lastModified;
	}

	@Override
	public ClassMetadata getClassMetadata() {
		return metadata;
	}

	@Override
	public AnnotationMetadata getAnnotationMetadata() {
		return metadata;
	}

	@Override
	public URL getResourceURL() {
		return resourceURL;
	}

	@Override
	public void setResourceURL(URL resourceURL) {
		this.resourceURL = resourceURL;
	}

	@Override
	public Long lastModified() {
		return lastModified;
	}

	@Override
	public String toString() {
		return "MetadataReader[" + metadata.getClassName() + ", " + resourceURL + "]";
	}
}
