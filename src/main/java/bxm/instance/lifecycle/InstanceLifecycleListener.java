package bxm.instance.lifecycle;

import bxm.instance.event.InstanceListener;

/**
 * Interceptor definition that builds an InstanceListener from its class name with the framework's
 * default class loader.
 */
public class InstanceLifecycleListener extends InstanceInterceptorDefinition<InstanceListener> {

	public InstanceLifecycleListener() {
		super(InstanceListener.class);
	}
}
