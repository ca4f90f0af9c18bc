/*
 * Decides whether a class qualifies by checking its fields and methods, not the class itself, for
 * any of the given annotations in its annotation metadata. When meta-annotations are enabled, a
 * member also counts if it carries an annotation that is itself annotated with a target.
 */
package bxm.instance.filter;

import bxm.instance.loader.support.AnnotationMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.MetadataReaderCache;

import java.io.IOException;
import java.lang.annotation.Annotation;

/**
 * Basic type filter setup(include/exclude) to filter out the target candidates with specific annotations.
 *
 */
public class AnnotationMemberTypeFilter implements TypeFilter {

	private final Class<? extends Annotation>[] annotationTypes;

	private final boolean considerMetaAnnotations;

	/**
	 * The constructor with annotationTypes indicating all the annotations to be filtered.
	 */
	public AnnotationMemberTypeFilter(Class<? extends Annotation>[] annotationTypes,
			boolean considerMetaAnnotations) {
		this.annotationTypes = annotationTypes;
		this.considerMetaAnnotations = considerMetaAnnotations;
	}

	@Override
	public boolean match(MetadataReader reader, MetadataReaderCache cache) throws IOException {

		AnnotationMetadata metadata = reader.getAnnotationMetadata();
		// Checks each type in array order and returns on the first hit, so an empty array means no
		// class matches. The cache argument is not consulted.
		for (Class<? extends Annotation> annotationType : annotationTypes) {
			if (metadata.hasAnnotatedField(annotationType.getName())
					|| metadata.hasAnnotatedMethod(annotationType.getName())) {
				return true;
			}
			if (considerMetaAnnotations
					&& (metadata.hasFieldMetaAnnotation(annotationType.getName()) || metadata
							.hasMethodMetaAnnotation(annotationType.getName()))) {
				return true;
			}
		}
		return false;
	}

}
