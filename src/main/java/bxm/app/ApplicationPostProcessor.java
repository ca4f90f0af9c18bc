package bxm.app;

import bxm.PostProcessor;

/**
 * Interceptor definition of an application post-processor: a class built through the application's class
 * loader, or a bean of the application context.
 */
public class ApplicationPostProcessor extends ApplicationInterceptorDefinition<PostProcessor> {

	public ApplicationPostProcessor() {
		super(PostProcessor.class);
	}
}
