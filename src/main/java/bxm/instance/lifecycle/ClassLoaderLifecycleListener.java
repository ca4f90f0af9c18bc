package bxm.instance.lifecycle;

import bxm.instance.loader.classloader.event.ApplicationClassLoaderListener;

/**
 * Interceptor definition that builds an ApplicationClassLoaderListener from its class name with
 * the framework's default class loader.
 */
public class ClassLoaderLifecycleListener extends InstanceInterceptorDefinition<ApplicationClassLoaderListener> {

	public ClassLoaderLifecycleListener() {
		super(ApplicationClassLoaderListener.class);
	}
}
