/*
 * Exposes the instance's management operations by forwarding every ManagementMBean call to the
 * single InstanceManagement held in the manager field. Query methods wrap the manager's arrays as
 * lists. Deploy and predeploy methods log the accepted request, and the JdbcBlobURLStreamHandler
 * overloads first turn the handler into a jdbc URL, so both overload families end in the manager's
 * URL-based methods. Multi-application predeploys validate their inputs and pair names with
 * resources by index into PreDeployApplicationRequest objects before making one manager call.
 * Batch-command and cache-clearing methods only log and delegate.
 */
package bxm.instance.management;

import bxm.common.util.Assert;
import bxm.common.util.CollectionUtils;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.ApplicationTargetException;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.instance.PreDeployApplicationRequest;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.support.JdbcBlobURLStreamHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Management implements ManagementMBean {

	/**
	 * Needed because ManagementMBean extends Serializable; changing it makes previously serialized
	 * forms incompatible.
	 */
	private static final long serialVersionUID = -8736071632720729015L;
	private Logger logger = LoggerFactory.getLogger(Management.class);

	/**
	 * Transient, so it is not written when this object is serialized; a deserialized copy has a
	 * null manager, and every delegating method would then throw a NullPointerException.
	 */
	private transient InstanceManagement manager;

	/**
	 * The manager is stored as given with no null check, so a null manager only shows up at the
	 * first delegated call.
	 */
	public Management(InstanceManagement manager) {
		this.manager = manager;
	}

	@Override
	public List<String> getPredeployedApplicationNames(String pattern)
			throws InvalidCommandException {
		// Arrays.asList returns a fixed-size list backed by the manager's array, so callers cannot
		// add or remove entries; the same holds for the three sibling queries below.
		return Arrays
				.asList(manager.getPredeployedApplicationNames());
	}

	@Override
	public List<ApplicationInfo> getPredeployedApplicationInfos(
			String pattern) throws InvalidCommandException {
		return Arrays.asList(manager
				.getPredeployedApplicationInfos());
	}



	@Override
	public List<String> getDeployedApplicationNames(
			String pattern) throws InvalidCommandException {
		return Arrays
				.asList(manager.getDeployedApplicationNames());
	}

	@Override
	public List<ApplicationInfo> getDeployedApplicationInfos(
			String pattern) throws InvalidCommandException {
		return Arrays.asList(manager
				.getDeployedApplicationInfos());
	}

	@Override
	public ApplicationStage queryApplicationStage(String applicationName)
			throws ApplicationNotFoundException {
		return manager.queryApplicationStage(applicationName);
	}

	@Override
	public void deployApplication(String applicationName, URL resourceURL)
			throws InvalidCommandException, ApplicationTargetException {
		manager.deployApplication(applicationName, resourceURL);
	}

	@Override
	public void deployApplication(String applicationName,
			JdbcBlobURLStreamHandler handler) throws InvalidCommandException,
			ApplicationTargetException {
		URL resourceURL;
		try {
			// The custom jdbc scheme is accepted only because the handler is passed explicitly,
			// since URL rejects unknown protocols without one. Host is empty and port is 0, so the
			// handler's resource string becomes the file part.
			resourceURL = new URL(
					"jdbc", "", 0,
					handler.getResourceString(), handler);
		} catch (Throwable th) {
			// Any Throwable is reported as an invalid application format with the cause attached,
			// including a NullPointerException from a null handler or a MalformedURLException.
			// Nothing reaches the manager in that case.
			throw new InvalidCommandException(
					CommandResponse.INVALID_APPLICATION_FORMAT, th.getMessage(),
					th);
		}
		// Logged only after the conversion succeeds, so a rejected handler leaves no acceptance
		// entry.
		logger.info(
				"application [{}] with resource [{}] deployed request accepted.",
				applicationName, resourceURL);
		manager.deployApplication(applicationName, resourceURL);
	}

	@Override
	public void undeployApplication(String applicationName)
			throws InvalidCommandException, ApplicationTargetException {
		// Logging comes before delegation, so the request is recorded even if the manager then
		// throws.
		logger.info("application [{}] undeployed request accepted.",
				applicationName);
		manager.undeployApplication(applicationName);
	}

	@Override
	public String[] predeployApplication(String applicationName,
			URL resourceURL, long timeout, String... applyAddressPatterns)
			throws InvalidCommandException, ApplicationTargetException {

		logger.info(
				"application [{}] with resource [{}] predeploy request accepted. - timeout [{}], applyAddress [{}].",
				new Object[] { applicationName, resourceURL, timeout,
						applyAddressPatterns });

		// The String[] result is passed straight back from the manager unchanged.
		return manager.predeployApplication(applicationName, resourceURL,
				timeout, applyAddressPatterns);
	}

	@Override
	public String[] predeployApplication(String applicationName,
			JdbcBlobURLStreamHandler handler, long timeout,
			String... applyAddressPatterns) throws InvalidCommandException,
			ApplicationTargetException {
		URL resourceURL;
		try {
			// Same jdbc URL conversion as the deploy overload; a failure here stops the predeploy
			// before logging or delegation.
			resourceURL = new URL(
					"jdbc", "", 0,
					handler.getResourceString(), handler);
		} catch (Throwable th) {
			throw new InvalidCommandException(
					CommandResponse.INVALID_APPLICATION_FORMAT, th.getMessage(),
					th);
		}
		logger.info(
				"application [{}] with resource [{}] predeploy request accepted. - timeout [{}], applyAddress [{}].",
				new Object[] { applicationName, resourceURL, timeout,
						applyAddressPatterns });
		return manager.predeployApplication(applicationName, resourceURL,
				timeout, applyAddressPatterns);
	}

	@Override
	public String[] predeployMultiApplications(String[] applicationNames,
			URL[] urls, long timeout, String... applyAddressPatterns)
			throws InvalidCommandException, ApplicationTargetException {

		// Logged before the checks below, so even a request that then fails validation appears as
		// accepted in the log.
		logger.info(
				"application [{}] with resource [{}] predeploy request accepted. - timeout [{}], applyAddress [{}].",
				new Object[] { CollectionUtils.arrayToList(applicationNames),
						CollectionUtils.arrayToList(urls), timeout,
						CollectionUtils.arrayToList(applyAddressPatterns) });

		// Both arrays must be non-null, non-empty and of equal length because names and URLs are
		// paired by index. For example, names {a, b} with urls {u1} is rejected here before any
		// request is built.
		Assert.state(applicationNames != null && urls != null
				&& applicationNames.length > 0 && urls.length > 0
				&& applicationNames.length == urls.length);
		// At least one address pattern is required here, while the single-application overloads
		// pass their patterns on unchecked.
		Assert.state(applyAddressPatterns != null
				&& applyAddressPatterns.length > 0);

		List<PreDeployApplicationRequest> requests = new ArrayList<PreDeployApplicationRequest>();

		// Each pair is checked as it is queued, so a blank name or null URL at index 1 aborts
		// after index 0 was queued but before the manager is called.
		for (int i = 0; i < applicationNames.length; i++) {
			Assert.hasText(applicationNames[i]);
			Assert.notNull(urls[i]);
			requests.add(new PreDeployApplicationRequest(applicationNames[i],
					urls[i]));
		}

		// All requests go to the manager in one call, in the same order as the input arrays.
		return manager.predeployMultiApplications(
				requests.toArray(new PreDeployApplicationRequest[requests
						.size()]), timeout, applyAddressPatterns);
	}

	@Override
	public String[] predeployMultiApplications(String[] applicationNames,
			JdbcBlobURLStreamHandler[] handlers, long timeout,
			String... applyAddressPatterns) throws InvalidCommandException,
			ApplicationTargetException {
		logger.info(
				"application [{}] with resource [{}] predeploy request accepted. - timeout [{}], applyAddress [{}].",
				new Object[] { CollectionUtils.arrayToList(applicationNames),
						CollectionUtils.arrayToList(handlers), timeout,
						CollectionUtils.arrayToList(applyAddressPatterns) });

		// The same index-pairing rules as in the URL overload apply to names and handlers.
		Assert.state(applicationNames != null && handlers != null
				&& applicationNames.length > 0 && handlers.length > 0
				&& applicationNames.length == handlers.length);
		Assert.state(applyAddressPatterns != null
				&& applyAddressPatterns.length > 0);

		List<PreDeployApplicationRequest> requests = new ArrayList<PreDeployApplicationRequest>();

		for (int i = 0; i < applicationNames.length; i++) {
			Assert.hasText(applicationNames[i]);
			Assert.notNull(handlers[i]);
			URL resourceURL;
			try {
				// Conversion happens per element inside the loop, so a bad handler at any index
				// aborts the whole batch with INVALID_APPLICATION_FORMAT before the manager sees
				// any request.
				resourceURL = new URL(
						"jdbc", "", 0,
						handlers[i].getResourceString(), handlers[i]);
			} catch (Throwable th) {
				throw new InvalidCommandException(
						CommandResponse.INVALID_APPLICATION_FORMAT, th
								.getMessage(), th);
			}
			requests.add(new PreDeployApplicationRequest(applicationNames[i],
					resourceURL));
		}

		return manager.predeployMultiApplications(
				requests.toArray(new PreDeployApplicationRequest[requests
						.size()]), timeout, applyAddressPatterns);
	}

	@Override
	public void deployPredeployedApplication(String[] applicationNames)
			throws InvalidCommandException, ApplicationTargetException {
		logger.info("applications [{}] deployPredeployed request accepted.",
				CollectionUtils.arrayToList(applicationNames));
		// The array is delegated as received; any checks on the names are left to the manager.
		manager.deployPredeployedApplication(applicationNames);
	}

	@Override
	public void deployPredeployedApplication(String applicationName,
			String[] applicationNames) throws InvalidCommandException,
			ApplicationTargetException {
		// The log records only the array argument, but both the single name and the array are
		// handed to the manager.
		logger.info("application [{}] deployPredeployed request accepted.",
				CollectionUtils.arrayToList(applicationNames));
		manager.deployPredeployedApplication(applicationName, applicationNames);
	}

	@Override
	public void throwawayPredeployedApplication(String[] applicationNames)
			throws InvalidCommandException, ApplicationTargetException {
		logger.info("application [{}] throwawayPredeployed request accepted.",
				CollectionUtils.arrayToList(applicationNames));
		manager.throwawayPredeployedApplication(applicationNames);
	}

	@Override
	public void throwawayPredeployedApplication(String applicationName,
			String[] applicationNames) throws InvalidCommandException,
			ApplicationTargetException {
		logger.info("application [{}] throwawayPredeployed request accepted.",
				CollectionUtils.arrayToList(applicationNames));
		manager.throwawayPredeployedApplication(applicationName,
				applicationNames);
	}

	@Override
	public void runBatchCommand(String command, String... params)
			throws InvalidCommandException {

		logger.info("batch command : [{}], parameters : [{}].", command, params);

		// The command is not validated here, so InvalidCommandException can only come from the
		// manager.
		manager.runBatchCommand(command, params);
	}

	/**
	 * Each clearControlParameterCache overload logs and then forwards its key arguments, in the
	 * same order, to the matching manager overload.
	 */
	@Override
	public void clearControlParameterCache() {
		logger.info("clear ControlParameter cache request accepted.");

		manager.clearControlParameterCache();
	}

	@Override
	public void clearControlParameterCache(String applicationName,
			String serviceName, String operationName) {
		logger
				.info("clear ControlParameter cache for {}/{}/{} request accepted.",
						new Object[] { applicationName, serviceName,
								operationName });

		manager.clearControlParameterCache(applicationName, serviceName,
				operationName);
	}

	@Override
	public void clearControlParameterCache(String domainId,
			String applicationName, String serviceName, String operationName) {
		logger
				.info("clear ControlParameter cache for {}/{}/{}/{} request accepted.",
						new Object[] { domainId, applicationName, serviceName,
								operationName });

		manager.clearControlParameterCache(domainId, applicationName,
				serviceName, operationName);
	}

	@Override
	public void clearMessageSourceCache() {
		logger.info("clear MessageSource cache request accepted.");

		manager.clearMessageSourceCache();
	}
}
