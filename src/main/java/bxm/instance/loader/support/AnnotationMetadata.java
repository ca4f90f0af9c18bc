package bxm.instance.loader.support;

import java.util.Map;

import org.objectweb.asm.commons.Method;

/**
 * Class-loading-free view of the annotations of one class and of its fields and methods.
 * Annotation types are given as in Class.getName().
 */
public interface AnnotationMetadata extends ClassMetadata {

	boolean hasAnnotation(String annotationType);

	/**
	 * True when an annotation of the class is itself annotated with the given type.
	 */
	boolean hasMetaAnnotation(String metaAnnotationType);

	/**
	 * Attributes of the class annotation with their defaults filled in, null when absent.
	 */
	Map<String, Object> getAnnotationAttributes(String annotationType);

	/**
	 * Methods carrying the given annotation, empty when none.
	 */
	Method[] getAnnotatedMethods(String annotationType);

	/**
	 * Attributes of the annotation on the given method with their defaults filled in, null when absent.
	 */
	Map<String, Object> getAnnotatedMethodAttributes(String annotationType, Method method);

	boolean hasAnnotatedField(String annotationType);

	boolean hasAnnotatedMethod(String annotationType);

	boolean hasFieldMetaAnnotation(String metaAnnotationType);

	boolean hasMethodMetaAnnotation(String metaAnnotationType);
}
