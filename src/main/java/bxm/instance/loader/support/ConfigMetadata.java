package bxm.instance.loader.support;

import java.lang.annotation.Annotation;

/**
 * Configuration metadata backed by an annotation instance.
 */
public interface ConfigMetadata<T extends Annotation> {

	T getSource();
}
