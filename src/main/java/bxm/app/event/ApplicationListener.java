/*
 * Declares five application lifecycle callbacks, each taking an ApplicationEvent; the two abstract
 * adapters let implementers override just one group.
 */
package bxm.app.event;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
	public void postApplicationInitialize(ApplicationEvent e);

	public void prepareApplicationDestroy(ApplicationEvent e);

	public void predeployed(ApplicationEvent e);

	public void deployed(ApplicationEvent e);
	
	public void undeployed(ApplicationEvent e);
}
