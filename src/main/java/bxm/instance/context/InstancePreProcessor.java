package bxm.instance.context;

import bxm.SystemPreProcessor;
import bxm.instance.lifecycle.InstanceInterceptorDefinition;

/**
 * Interceptor definition that builds an instance-wide SystemPreProcessor from its class name with
 * the framework's default class loader.
 */
public class InstancePreProcessor extends InstanceInterceptorDefinition<SystemPreProcessor> {

	public InstancePreProcessor() {
		super(SystemPreProcessor.class);
	}
}
