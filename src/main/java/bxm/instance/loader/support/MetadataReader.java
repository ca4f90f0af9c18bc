package bxm.instance.loader.support;

import java.net.URL;

/**
 * Reads the metadata of one class resource without loading the class.
 */
public interface MetadataReader {

	ClassMetadata getClassMetadata();

	AnnotationMetadata getAnnotationMetadata();

	URL getResourceURL();

	void setResourceURL(URL resourceURL);

	/**
	 * Timestamp of the resource when this reader was created, null when unknown.
	 */
	Long lastModified();
}
