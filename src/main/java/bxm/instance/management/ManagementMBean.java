/*
 * Declares the management contract that Management implements by forwarding to InstanceManagement.
 * It covers application listing queries, stage lookup, deploy and undeploy, predeploy, deploy or
 * throwaway of predeployed applications, batch commands and cache clearing. Deploy and predeploy
 * come in pairs: one takes a URL, and the other takes a JdbcBlobURLStreamHandler that the
 * implementation turns into a jdbc URL. The interface extends Serializable, so implementations
 * carry a serialVersionUID and have to mark fields that must not be serialized as transient.
 */
package bxm.instance.management;

import bxm.instance.ApplicationNotFoundException;
import bxm.instance.ApplicationTargetException;
import bxm.instance.InvalidCommandException;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.support.JdbcBlobURLStreamHandler;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * Instance의 Management
 */
public interface ManagementMBean extends Serializable {

	List<String> getPredeployedApplicationNames(String instanceId) throws InvalidCommandException;

	List<ApplicationInfo> getPredeployedApplicationInfos(String instanceId) throws InvalidCommandException;

	List<String> getDeployedApplicationNames(String instanceId) throws InvalidCommandException;

	List<ApplicationInfo> getDeployedApplicationInfos(String instanceId) throws InvalidCommandException;

	ApplicationStage queryApplicationStage(String applicationName) throws ApplicationNotFoundException;

	void deployApplication(String applicationName,
			JdbcBlobURLStreamHandler handler)
			throws InvalidCommandException, ApplicationTargetException;

	void deployApplication(String applicationName, URL resourceURL)
			throws InvalidCommandException, ApplicationTargetException;

	void undeployApplication(String applicationName)
			throws InvalidCommandException, ApplicationTargetException;

	/**
	 * Management returns the manager's String[] result for this predeploy unchanged.
	 */
	String[] predeployApplication(String applicationName,
			JdbcBlobURLStreamHandler handler, long timeout,
			String... applyAddressPatterns) throws InvalidCommandException,
			ApplicationTargetException;

	/**
	 * Names and handlers are paired by index. Management requires equal, non-zero lengths and at
	 * least one address pattern, and rejects the whole batch if any element fails.
	 */
	String[] predeployMultiApplications(String[] applicationNames,
			JdbcBlobURLStreamHandler[] handlers, long timeout,
			String... applyAddressPatterns) throws InvalidCommandException,
			ApplicationTargetException;

	String[] predeployApplication(String applicationName, URL resourceURL,
			long timeout, String... applyAddressPatterns)
			throws InvalidCommandException, ApplicationTargetException;

	String[] predeployMultiApplications(String[] applicationNames, URL[] urls,
			long timeout, String... applyAddressPatterns)
			throws InvalidCommandException, ApplicationTargetException;

	void deployPredeployedApplication(String[] applicationNames)
			throws InvalidCommandException, ApplicationTargetException;
	
	/**
	 * Takes a single name alongside an array; Management forwards both to the manager unchanged.
	 */
	void deployPredeployedApplication(String applicationName, String[] applicationNames)
			throws InvalidCommandException, ApplicationTargetException;

	void throwawayPredeployedApplication(String[] applicationNames)
			throws InvalidCommandException, ApplicationTargetException;

	void throwawayPredeployedApplication(String applicationName, String[] applicationNames)
			throws InvalidCommandException, ApplicationTargetException;

	void runBatchCommand(String command, String... params)
			throws InvalidCommandException;

	void clearControlParameterCache();

	void clearControlParameterCache(String applicationName,
			String serviceName, String operationName);

	void clearControlParameterCache(String domainId, String applicationName,
			String serviceName, String operationName);

	void clearMessageSourceCache();

}
