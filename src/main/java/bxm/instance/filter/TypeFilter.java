package bxm.instance.filter;

import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.MetadataReaderCache;

import java.io.IOException;

/**
 * Basic type filter setup(include/exclude) to filter out the target candidates.
 *
 */
public interface TypeFilter {
	/**
	 * Check if the reader read is matched with the filter.
	 */
	boolean match(MetadataReader reader, MetadataReaderCache cache) throws IOException;
}
