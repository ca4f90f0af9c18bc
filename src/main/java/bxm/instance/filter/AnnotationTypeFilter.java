/*
 * Tests one class against its reader's annotation metadata, comparing by the annotation type's
 * name; a direct annotation is checked first, and the meta-annotation lookup runs only when that
 * fails and the flag allows it.
 */
package bxm.instance.filter;

import bxm.instance.loader.support.AnnotationMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.MetadataReaderCache;

import java.io.IOException;
import java.lang.annotation.Annotation;

/**
 * Matches classes that carry the given annotation, and optionally those carrying an annotation
 * that is itself annotated with it.
 */
public class AnnotationTypeFilter implements TypeFilter {

	private final Class<? extends Annotation> annotationType;

	/**
	 * When false, only annotations placed directly on the class count.
	 */
	private final boolean considerMetaAnnotations;

	public AnnotationTypeFilter(Class<? extends Annotation> annotationType) {
		// The one-argument form turns meta-annotation matching on.
		this(annotationType, true);
	}

	public AnnotationTypeFilter(Class<? extends Annotation> annotationType, boolean considerMetaAnnotations) {
		this.annotationType = annotationType;
		this.considerMetaAnnotations = considerMetaAnnotations;
	}

	@Override
	public boolean match(MetadataReader reader, MetadataReaderCache cache) throws IOException {
		AnnotationMetadata metadata = reader.getAnnotationMetadata();
		return metadata.hasAnnotation(annotationType.getName())
				|| (considerMetaAnnotations && metadata.hasMetaAnnotation(annotationType.getName()));
	}
}
