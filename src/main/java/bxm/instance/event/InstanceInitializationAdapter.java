/*
 * Gives empty bodies for the managed, unmanaged and deploy callbacks, so subclasses need only
 * implement postInstanceInitialize and prepareInstanceDestroy, which stay abstract.
 */
package bxm.instance.event;

public abstract class InstanceInitializationAdapter implements InstanceListener {
	
	@Override
	public void managedInstance(InstanceEvent e) {
	}
	
	@Override
	public void unmanagedInstance(InstanceEvent e) {
	}
	
	@Override
	public abstract void postInstanceInitialize(InstanceEvent e);

	@Override
	public abstract void prepareInstanceDestroy(InstanceEvent e);
	
	@Override
	public void applicationDeployStarted(InstanceEvent e) {
		
	}
	
	@Override
	public void applicationDeployCompleted(InstanceEvent e) {
		
	}

}
