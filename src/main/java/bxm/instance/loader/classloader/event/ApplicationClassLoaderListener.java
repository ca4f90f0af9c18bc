/*
 * Callbacks told, through a ClassLoaderEvent, once a class loader has been initialized and before
 * it is destroyed.
 */
package bxm.instance.loader.classloader.event;

import java.util.EventListener;

public interface ApplicationClassLoaderListener extends EventListener {
	
	public void postClassLoaderInitialize(ClassLoaderEvent event);
	
	public void prepareClassLoaderDestroy(ClassLoaderEvent event);

}
