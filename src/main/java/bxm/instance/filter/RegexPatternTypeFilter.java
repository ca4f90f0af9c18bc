/*
 * Accepts a class when the regular expression matches the whole class name from its class
 * metadata; the metadata cache is unused.
 */
package bxm.instance.filter;

import bxm.instance.loader.support.ClassMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.MetadataReaderCache;

import java.io.IOException;
import java.util.regex.Pattern;

public class RegexPatternTypeFilter implements TypeFilter {
	private Pattern pattern;

	public RegexPatternTypeFilter(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean match(MetadataReader reader, MetadataReaderCache readers) throws IOException {
		return match(reader.getClassMetadata());
	}

	public boolean match(ClassMetadata metadata) {
		// matches() requires the entire name to fit, so the pattern Bar accepts only the name Bar.
		return this.pattern.matcher(metadata.getClassName()).matches();
	}
}
