/*
 * Carries an application name and a shared flag with a class-loader event; the superclass stores
 * the loader inside a weak reference as the event source.
 */
package bxm.instance.loader.classloader.event;

public class ApplicationClassLoaderEvent extends ClassLoaderEvent {
	
	private static final long serialVersionUID = 4447692934235429133L;

	private String applicationName;
	
	private boolean shared;
	
	public ApplicationClassLoaderEvent(String applicationName, boolean shared, ClassLoader source) {
		super(source);
		this.applicationName = applicationName;
		this.shared = shared;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public boolean isShared() {
		return shared;
	}

}
