/*
 * Lets a listener handle only the initialize and destroy callbacks, which subclasses must
 * implement, while the three deployment callbacks do nothing.
 */
package bxm.app.event;

public abstract class ApplicationInitializationAdapter implements ApplicationListener {

	public abstract void postApplicationInitialize(ApplicationEvent e);

	public abstract void prepareApplicationDestroy(ApplicationEvent e);

	public void predeployed(ApplicationEvent e) {}

	public void deployed(ApplicationEvent e) {}
	
	public void undeployed(ApplicationEvent e) {}

}
