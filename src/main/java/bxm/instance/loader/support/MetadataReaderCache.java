package bxm.instance.loader.support;

import java.io.IOException;

import bxm.instance.loader.resource.Resource;

/**
 * Cache of metadata readers by class name.
 */
public interface MetadataReaderCache {

	/**
	 * Returns the cached reader of the class, reading and caching it when absent.
	 */
	MetadataReader getMetadataReader(String className) throws IOException;

	MetadataReader getMetadataReader(Resource resource) throws IOException;

	/**
	 * Reads the class for a one-off decision; the reader is kept only in a small bounded cache.
	 */
	MetadataReader readMetadataReaderOnce(String className) throws IOException;

	MetadataReader removeMetadataReaderCache(String className);

	MetadataReader removeMetadataReaderCache(Resource resource);

	void putMetadataReader(String className, MetadataReader reader);

	void clearMetadataReadCache();
}
