package bxm.instance.management;

import bxm.Initializable;
import bxm.container.JobRunner;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.ApplicationTargetException;
import bxm.instance.FrameworkInstance;
import bxm.instance.InvalidCommandException;
import bxm.instance.PreDeployApplicationRequest;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.management.deployment.DeploySessionManager;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.management.ObjectName;

/**
 * Management contract for one framework instance, exposed as an MBean whose ObjectName, domain and
 * JMX service URL come from the getters below. Serializable is part of the type, so every
 * implementation must keep its non-transient fields serializable. ApplicationInfo, returned by the
 * info queries, is Serializable as well. Most query and deploy calls declare
 * InvalidCommandException for calls made while an application is starting or stopping, so callers
 * must expect it on any of them. The start(Map, JobRunner) and stop pair bound the JobRunner's
 * life.
 */
public interface InstanceManagement extends Initializable, Serializable {

    /**
     * Returns the service URL of the instance in the form that the JMX Remote API requires, in the form,
     * 
     * <code>
     * service:jmx:<protocol>:<sap> 
     * </code>
     * 
     * <p>
     * For example : <code>service:jmx:rmi:///jndi/rmi://myhost:7091/bxm/instance/management/FrameworkInstanceManagement</code>
     *  
     * @return the string representation of the instance management service url 
     */
    public String getServiceUrl();
    
    /**
     * Returns the properties of the JMX Connector server.
     * 
     * @return the map of properties
     */
    public Map<String, String> getConnectorProperties();
    
    /**
     * Returns the properties of the JMX ObjectName of the service
     * 
     * @return the map of properties
     */
    public Map<String, String> getObjectNameProperties();
    
    /**
     * Returns the process id of the BxM Framework instance
     * @return the process id
     */
    public String getPid();

    /**
     * Retrieves the ObjectName of the service represented as an MBean
     * @return the object name of the service
     */
    public ObjectName getObjectName();

    /**
     * Retrieves the domain name that the MBean is registered to
     * @return the domain name of the MBean server
     */
    public String getDomain();

    /**
     * @return deploy session manager of this instance
     */
    public DeploySessionManager getDeploySessionManager();

    /**
     * @param frameworkInstance
     *            the frameworkInstance to set
     */
    public void setFrameworkInstance(FrameworkInstance frameworkInstance);

    /**
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     * @return applicationNames predeployed applications.
     */
    public String[] getPredeployedApplicationNames() throws InvalidCommandException;

    /**
     * @return pre deployed applications specs.
     * @throws InvalidCommandException
     */
    public ApplicationInfo[] getPredeployedApplicationInfos() throws InvalidCommandException;

    /**
     * @return applicationNames deployed applications.
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     */
    public String[] getDeployedApplicationNames() throws InvalidCommandException;

    /**
     * @return deployed applications specs.
     * @throws InvalidCommandException
     */
    public ApplicationInfo[] getDeployedApplicationInfos() throws InvalidCommandException;

    /**
     * @param applicationName
     * @return application's stage.
     * @throws ApplicationNotFoundException
     *             application does not deployed
     */
    public ApplicationStage queryApplicationStage(String applicationName) throws ApplicationNotFoundException;

    /**
     * deploy the applicationFile
     * 
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     * @throws ApplicationTargetException
     *             new application image and old application image do not
     *             coallocate.
     */
    public void deployApplication(String applicationName, URL applicationFileUrl) throws InvalidCommandException,
            ApplicationTargetException;

    /**
     * undeploy the applicationName
     * 
     * @param applicationName
     *            application name to be undeployed
     * 
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     * @throws ApplicationTargetException
     *             an attempt to undeploy system application
     */
    public void undeployApplication(String applicationName) throws InvalidCommandException, ApplicationTargetException;

    /**
     * predeploy the applicationFile
     * 
     * @param parentApplicationName
     *            if parentApplicationName is specified, predeployed application
     *            is regarded as depended application of parentApplicationName.
     *            If parentApplicationName is re-deployed/undeployed, depended
     *            application is re-deployed an clearing control parameter
     *            cache.
     * 
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     * @throws ApplicationTargetException
     *             new application image and old application image do not
     *             coallocate.
     */
    public String[] predeployApplication(String parentApplicationName, URL applicationFileUrl, long deployTimeOut,
            String... clientHosts) throws InvalidCommandException, ApplicationTargetException;

    /**
     * Batch form of predeployApplication. Each PreDeployApplicationRequest describes one
     * application, and all of them share one deployTimeOut and the same clientHosts. clientHosts
     * is varargs, so a caller that passes no hosts delivers an empty array, while an explicit null
     * delivers null. Applications staged this way are afterwards taken live or discarded through
     * deployPredeployedApplication or throwawayPredeployedApplication, which take application
     * names, optionally grouped under a set name. It declares the same exceptions as the
     * single-application form.
     */
    public String[] predeployMultiApplications(PreDeployApplicationRequest[] applications, long deployTimeOut,
            String... clientHosts) throws InvalidCommandException, ApplicationTargetException;

    /**
     * deploy the applicationFile
     * 
     * @param applicationNames
     *            predeployed applications
     * 
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     * @throws ApplicationTargetException
     *             can not deploy the application no pre deployed application
     *             exists.
     */
    public void deployPredeployedApplication(String[] applicationNames) throws InvalidCommandException,
            ApplicationTargetException;

    /**
     * deploy the applicationFile
     * 
     * @param applicationNames
     *            predeployed applications
     * 
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     * @throws ApplicationTargetException
     *             can not deploy the application no pre deployed application
     *             exists.
     */
    public void deployPredeployedApplication(String setName, String[] applicationNames) throws InvalidCommandException,
            ApplicationTargetException;

    /**
     * throwaway the applicationNames
     * 
     * @param applicationNames
     *            predeployed applications
     * 
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     */
    public void throwawayPredeployedApplication(String[] applicationNames) throws InvalidCommandException,
            ApplicationTargetException;

    /**
     * throwaway the applicationNames
     * 
     * @param applicationNames
     *            predeployed applications
     * 
     * @param setName
     * @throws InvalidCommandException
     *             invalid call while application starting or stopping
     */
    public void throwawayPredeployedApplication(String setName, String[] applicationNames)
            throws InvalidCommandException, ApplicationTargetException;

    /**
     * run batch command.
     * 
     * @param command
     *            command name.
     * @param args
     *            arguments
     * @throws InvalidCommandException
     */
    public void runBatchCommand(String command, String... args) throws InvalidCommandException;

    /**
     * clear control parameter cache
     */
    public void clearControlParameterCache();

    /**
     * clear control parameter cache
     */
    public void clearControlParameterCache(String applicationName, String serviceName, String operationName);

    /**
     * clear control parameter cache
     */
    public void clearControlParameterCache(String domainId, String applicationName, String serviceName,
            String operationName);

    /**
     * clear message source cache
     */
    public void clearMessageSourceCache();

    /**
     * initializes the JobRunner
     * 
     * @param parameters
     */
    public void start(Map<String, String> parameters, JobRunner jobRunner);
    
    /**
     * terminates the JobRunner
     */
    public void stop();

}
