/*
 * Reacts to deploy session lifecycle events. Creation is only logged. When a session whose
 * deployment never completed is destroyed, its predeployed applications are thrown away on the
 * framework instance, and in every handled case the session's resource files are then deleted.
 */
package bxm.instance.management.deployment;

import bxm.instance.FrameworkInstance;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationDeploySessionListener implements
		DeploymentSessionListener {
	
	private Logger logger = LoggerFactory.getLogger(ApplicationDeploySessionListener.class);

	/**
	 * Weak so that the listener never keeps the FrameworkInstance alive; once the instance is
	 * collected, destroyed sessions still get their files deleted but no throwaway is attempted.
	 */
	private final WeakReference<FrameworkInstance> instanceRef;

	public ApplicationDeploySessionListener(FrameworkInstance instance) {
		this.instanceRef=new WeakReference<FrameworkInstance>(instance);
	}

	@Override
	public void createdDeploySession(DeploymentSessionEvent event) {
		Object source = event.getSource();

		// Only events whose source is a WeakReference are handled; the cast assumes it refers to a
		// DeploySession, and an already collected session is skipped silently.
		if (source instanceof WeakReference) {

			@SuppressWarnings("unchecked")
			WeakReference<DeploySession> ref = (WeakReference<DeploySession>) source;

			DeploySession session = ref.get();
			if(session==null){
				return;
			}
			
			logger.debug("deploysession [{}] for application [{}] is created", session.getSessionId(), session.getApplicationName());
		}
	}

	@Override
	public void destroyedDeploySession(DeploymentSessionEvent event) {

		Object source = event.getSource();

		if (source instanceof WeakReference) {

			@SuppressWarnings("unchecked")
			WeakReference<DeploySession> ref = (WeakReference<DeploySession>) source;

			DeploySession session = ref.get();
			if(session==null){
				return;
			}
			
			// The requested names are the keys of the session's URL map, one per application in
			// the request.
			Set<String> requestedNames = session.getResourceUrls().keySet();

			FrameworkInstance instance = instanceRef.get();

			if (instance != null && !session.isDeployCompleted()) {
				try {
					instance.throwawayPredeployedApplication(requestedNames, session.getStagingApplicationNames());
				} catch (Exception e) {
					// A throwaway failure is logged at warn and not rethrown, so the file cleanup
					// below still runs.
					logger.warn(e.getMessage());
				}

				logger.info(
						"deploysession [{}] application [{}/{}] deployment is canceled for deployment session timeout",
						new Object[] { session.getSessionId(),
								session.getApplicationName(),
								session.getResourceUrls() });
			}
			
			// Runs for completed and cancelled sessions alike.
			session.deleteResourceFiles();
		}
	}
}
