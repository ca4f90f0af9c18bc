/*
 * Records the deployment state of applications in a database through RegistrationJdbcRepository.
 * Each callback unwraps the event's WeakReference source and skips the event once the application
 * is no longer reachable. predeployed only logs, deployed clears and then re-registers the records
 * for the application's UUID under the event's parent identifier, and undeployed only clears them.
 * Repository failures are logged as warnings and are not thrown to the caller.
 */
package bxm.app.lifecycle;

import bxm.app.Application;
import bxm.app.event.ApplicationDeploymentAdapter;
import bxm.app.event.ApplicationEvent;
import bxm.instance.config.RegistrationJdbcRepository;

import java.lang.ref.WeakReference;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationRegistrationListener extends ApplicationDeploymentAdapter {

	private Logger logger = LoggerFactory.getLogger(ApplicationRegistrationListener.class);
	
	@Override
	public void predeployed(ApplicationEvent e) {
		Object source = e.getSource();
		String parentId = e.getParentUuid();
		// Events whose source is not a WeakReference are ignored without logging, as are
		// references already cleared.
		if (source instanceof WeakReference<?>) {
			WeakReference<Application> ref = (WeakReference<Application>)source;
			Application app = ref.get();
			if (app != null) {
				logger.info("application [{}/{} is predeployed to [{}].", app.getApplicationName(), app.getUUID(), parentId);				
			}
		}
	}

	@Override
	public void deployed(ApplicationEvent e) {
		Object source = e.getSource();
		String parentId = e.getParentUuid();
		DataSource ds = e.getDataSource();
		
		if (source instanceof WeakReference<?>) {
			WeakReference<Application> ref = (WeakReference<Application>)source;
			Application app = ref.get();
			
			if (app != null) {
				// The clear call runs first, so registration only happens after the records for
				// this UUID and parent have been cleared; if clearing throws, registration is
				// skipped and only the warning is logged.
				try {
					RegistrationJdbcRepository.clearApplicationInfos(ds, app.getUUID(), parentId);
					RegistrationJdbcRepository.registerApplicationInfos(ds, app, parentId);
					logger.info("application [{}/{} is deployed to [{}].", app.getApplicationName(), app.getUUID(), parentId);				
				} catch (Throwable ex) {
					logger.warn("application [{}/{}} registration is failed.", app.getApplicationName(), app.getUUID(), ex);
				}
			}
		}
	}

	@Override
	public void undeployed(ApplicationEvent e) {
		Object source = e.getSource();
		String parentId = e.getParentUuid();
		DataSource ds = e.getDataSource();
		
		if (source instanceof WeakReference<?>) {
			WeakReference<Application> ref = (WeakReference<Application>)source;
			Application app = ref.get();
			if (app != null) {
				// Undeploy only clears; nothing is registered again for this UUID and parent.
				try {
					RegistrationJdbcRepository.clearApplicationInfos(ds, app.getUUID(), parentId);
					logger.info("application [{}/{}] is undeployed from [{}]", app.getApplicationName(), app.getUUID(), parentId);
				} catch (Throwable ex) {
					logger.warn("application [{}/{}] removal from managed list is failed.", app.getApplicationName(), app.getUUID(), ex);
				}
			}
		}

	}

}
