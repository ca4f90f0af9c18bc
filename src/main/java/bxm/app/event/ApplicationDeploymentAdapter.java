/*
 * Lets a listener handle only deployment events: both initialization callbacks do nothing, and
 * subclasses must implement predeployed, deployed and undeployed.
 */
package bxm.app.event;

public abstract class ApplicationDeploymentAdapter implements ApplicationListener {

	public void postApplicationInitialize(ApplicationEvent e) {}

	public void prepareApplicationDestroy(ApplicationEvent e) {}

	public abstract void predeployed(ApplicationEvent e);

	public abstract void deployed(ApplicationEvent e);

	public abstract void undeployed(ApplicationEvent e);

}
