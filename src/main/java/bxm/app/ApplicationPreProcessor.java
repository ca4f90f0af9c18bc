package bxm.app;

import bxm.PreProcessor;

/**
 * Interceptor definition of an application pre-processor: a class built through the application's class
 * loader, or a bean of the application context.
 */
public class ApplicationPreProcessor extends ApplicationInterceptorDefinition<PreProcessor> {

	public ApplicationPreProcessor() {
		super(PreProcessor.class);
	}
}
