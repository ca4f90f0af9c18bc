/*
 * Owns one Application and destroys it on release unless it is already destroyed. Release then
 * clears the field, so getApplication returns null afterwards and any later release only logs.
 */
package bxm.app.ref;

import bxm.Releasable;
import bxm.app.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationHandler 
	implements ApplicationHandle, Releasable {
	
	private Logger logger = LoggerFactory.getLogger(ApplicationHandler.class);
	
	private Application application;
	
	private ApplicationHandler(Application application) {
		this.application = application;
	}
	
	public static ApplicationHandler adapt(Application application) {
		return new ApplicationHandler(application);
	}
	
	@Override
	public final void release() {
		// After an earlier release the name is logged as "null".
		logger.info("applicationTrace application[{}] handler is released finally." , application != null ? application.getApplicationName() : "null");
		if (application != null && application.isDestroyed() == false) {
			application.destroy();
		}
		
		application = null;
	}

	@Override
	public final Application getApplication() {
		return this.application;
	}
}
