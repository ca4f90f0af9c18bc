/*
 * Holds the state of one predeploy request, for one application or several, from creation until
 * invalidation. That state is a random UUID id, the name-to-URL map of requested resources, the
 * staging names, lifecycle flags and the access timestamps used for timeout handling. Sessions are
 * created only through the package-private createSession factories. Most flag and time accessors
 * are synchronized on the session. invalidate marks the session INVALIDATED and deletes any
 * resource files registered through setResourceFile.
 */
package bxm.instance.management.deployment;

import bxm.common.util.ResourceUtils;
import bxm.common.util.SystemUtils;
import bxm.instance.PreDeployApplicationRequest;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploySession {

	private Logger logger = LoggerFactory.getLogger(DeploySession.class);

	// session id
	private String sessionId;

	private String applicationName;

	/**
	 * Stays null until setStagingApplicationNames is called; toString handles that case.
	 */
	private String[] stagingApplicationNames;

	private DeploymentSessionStatus status;

	// Milliseconds since January 1, 1970, midnight
	private long createdTime;

	// Milliseconds since January 1, 1970, midnight
	private long accessTime;

	private boolean deployCompleted;

	private boolean activated;

	private boolean forcedInvaliding = false;

	// Milliseconds since January 1, 1970, midnight
	private long activatedTime = -1;

	// 기본 30분
	private long invalidateTimeout = Deployment.DEFAULT_SESSION_TIMEOUT;

	private boolean processing;

	/**
	 * Filled only by setResourceFile and keyed by application name, like resourceUrls.
	 */
	private Map<String, File> resourceFiles = new HashMap<String, File>();

	/** Map<ApplicationName, URL> */
	private Map<String, URL> resourceUrls = new HashMap<String, URL>();

	/**
	 * The map gets one entry keyed by the given name, and access time starts equal to creation
	 * time so idle time counts from creation.
	 */
	private DeploySession(String applicationName, URL resourceUrl) {
		this.sessionId = SystemUtils.generateRandomUUID();
		this.status = DeploymentSessionStatus.VALID;
		this.applicationName = applicationName;
		this.resourceUrls.put(applicationName, resourceUrl);
		this.createdTime = System.currentTimeMillis();
		this.accessTime = createdTime;

		logger.info("DeploySession [{}] is created.", createdTime);
	}

	/**
	 * The session takes the fixed name MULTI. Each request adds one map entry, so a name that
	 * appears twice in requests keeps only the last URL.
	 */
	private DeploySession(PreDeployApplicationRequest[] requests) {
		this.sessionId = SystemUtils.generateRandomUUID();
		this.status = DeploymentSessionStatus.VALID;
		this.applicationName = "MULTI";

		for (PreDeployApplicationRequest request : requests) {
			this.resourceUrls.put(request.getApplicationName(), request
					.getResourceUrl());
		}

		this.createdTime = System.currentTimeMillis();
		this.accessTime = createdTime;

		logger.info("DeploySession [{}] is created.", createdTime);
	}

	static DeploySession createSession(String applicationName, URL resourceUrl) {
		return new DeploySession(applicationName, resourceUrl);
	}

	static DeploySession createSession(PreDeployApplicationRequest[] requests) {
		return new DeploySession(requests);
	}

	/**
	 * Package-private. Besides changing status, it deletes every registered file that still
	 * exists, using the same loop as deleteResourceFiles but under the session lock.
	 */
	synchronized void invalidate() {
		this.status = DeploymentSessionStatus.INVALIDATED;

		for (File resourceFile : resourceFiles.values()) {
			if (resourceFile != null && resourceFile.exists()) {
				ResourceUtils.deleteFile(resourceFile);
			}
		}
	}

	/**
	 * Checking validity counts as an access: it refreshes accessTime, so a caller that polls
	 * isValid keeps the last access time current.
	 */
	public synchronized boolean isValid() {
		accessTime = System.currentTimeMillis();
		return (this.status == DeploymentSessionStatus.VALID);
	}

	public synchronized boolean isDeployCompleted() {
		return this.deployCompleted;
	}

	public synchronized void setDeployCompleted(boolean completed) {
		this.deployCompleted = completed;
	}

	public synchronized boolean isActivated() {
		return activated;
	}

	/**
	 * The time is stamped on every call, including setActivated(false); getActivatedTime returns
	 * -1 until the first call.
	 */
	public synchronized void setActivated(boolean activated) {
		this.activated = activated;
		this.activatedTime = System.currentTimeMillis();
	}

	public boolean isForcedInvaliding() {
		return forcedInvaliding;
	}

	public synchronized void setForcedInvaliding(boolean forcedInvaliding) {
		this.forcedInvaliding = forcedInvaliding;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String[] getStagingApplicationNames() {
		return stagingApplicationNames;
	}

	public void setStagingApplicationNames(String[] stagingApplicationNames) {
		this.stagingApplicationNames = stagingApplicationNames;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public synchronized long getActivatedTime() {
		return activatedTime;
	}

	public synchronized long getLastAccessTime() {
		return accessTime;
	}

	public synchronized long getInvalidateTimeout() {
		return invalidateTimeout;
	}

	public synchronized void setInvalidateTimeout(long timeout) {
		this.invalidateTimeout = timeout;
	}

	/**
	 * Returns null for an application without a registered file.
	 */
	public File getResourceFile(String applicationName) {
		return resourceFiles.get(applicationName);
	}

	void setResourceFile(String applicationName, File resourceFile) {
		resourceFiles.put(applicationName, resourceFile);
	}

	public URL getResourceURL(String applicationName) {
		return resourceUrls.get(applicationName);
	}

	/**
	 * Returns the live map, not a copy; ApplicationDeploySessionListener reads its key set as the
	 * requested names.
	 */
	public Map<String, URL> getResourceUrls() {
		return resourceUrls;
	}

	public synchronized void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public synchronized boolean isProcessing() {
		return this.processing;
	}

	/**
	 * Not synchronized and leaves status unchanged; ApplicationDeploySessionListener calls it
	 * after a session is destroyed.
	 */
	public void deleteResourceFiles() {
		for (File resourceFile : resourceFiles.values()) {
			if (resourceFile != null && resourceFile.exists()) {
				ResourceUtils.deleteFile(resourceFile);
			}
		}
	}

	/**
	 * Lists staging names by index, e.g. stagingApplicationNames[0]: x, and leaves the braces
	 * empty when they are null.
	 */
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("[DeploySession:");
		buffer.append(" logger: ");
		buffer.append(logger);
		buffer.append(" sessionId: ");
		buffer.append(sessionId);
		buffer.append(" applicationName: ");
		buffer.append(applicationName);
		buffer.append(" { ");

		for (int i = 0; stagingApplicationNames != null
				&& i < stagingApplicationNames.length; i++) {
			buffer.append(" stagingApplicationNames[" + i + "]: ");
			buffer.append(stagingApplicationNames[i]);
		}

		buffer.append(" } ");
		buffer.append(" status: ");
		buffer.append(status);
		buffer.append(" createdTime: ");
		buffer.append(createdTime);
		buffer.append(" accessTime: ");
		buffer.append(accessTime);
		buffer.append(" deployCompleted: ");
		buffer.append(deployCompleted);
		buffer.append(" invalidateTimeout: ");
		buffer.append(invalidateTimeout);
		buffer.append(" resourceFiles: ");
		buffer.append(resourceFiles);
		buffer.append(" resourceUrls: ");
		buffer.append(resourceUrls);
		buffer.append("]");

		return buffer.toString();
	}
}
