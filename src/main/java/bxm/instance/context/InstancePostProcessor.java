package bxm.instance.context;

import bxm.SystemPostProcessor;
import bxm.instance.lifecycle.InstanceInterceptorDefinition;

/**
 * Interceptor definition that builds an instance-wide SystemPostProcessor from its class name with
 * the framework's default class loader.
 */
public class InstancePostProcessor extends InstanceInterceptorDefinition<SystemPostProcessor> {

	public InstancePostProcessor() {
		super(SystemPostProcessor.class);
	}
}
