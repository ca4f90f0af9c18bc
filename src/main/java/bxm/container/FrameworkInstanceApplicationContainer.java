/*
 * Adapts a FrameworkInstance to the ApplicationContainer interface. Almost every query, lookup and
 * deploy call is passed straight to the wrapped instance or to its instance context's request
 * type. The constructor does the setup: it turns the instance context's pre-processor,
 * post-processor and transaction-synchronization definitions into live objects, hands each list to
 * the framework instance, caches the chunked response handler and registers this container with
 * ApplicationContainerUtils. startManagement records node, container and context names from a map
 * and starts the instance manager; stopManagement stops it. destroy, also reached through
 * clearDeployHome, tears down the framework instance.
 */
package bxm.container;

import bxm.InterceptorDefinition;
import bxm.SystemPostProcessor;
import bxm.SystemPreProcessor;
import bxm.app.Application;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.support.ApplicationContainerUtils;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.ApplicationTargetException;
import bxm.instance.FrameworkInstance;
import bxm.instance.InvalidCommandException;
import bxm.instance.batch.BatchContext;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.management.InstanceManagement;
import bxm.instance.message.MessageSource;
import bxm.instance.support.BasePackageFilter;
import bxm.request.ChunkedResponseHandler;
import bxm.request.support.IOmmFieldType;
import bxm.transaction.support.TransactionSynchronization;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameworkInstanceApplicationContainer implements
    ApplicationContainer {
  private Logger logger = LoggerFactory
      .getLogger(FrameworkInstanceApplicationContainer.class);

  /**
   * Random id made once per container, distinct from the wrapped instance's UUID that
   * getFrameworkInstanceId returns.
   */
  private String uuid;
  private FrameworkInstance frameworkInstance;
  /**
   * Null until startManagement finds a matching entry; the same values are also pushed into the
   * framework instance.
   */
  private String nodeName;
  private String containerName;
  private String contextName;
  /**
   * Filled once by the constructor; getPreProcessors returns this list itself, not a copy.
   */
  private List<SystemPreProcessor> preProcessors = new ArrayList<SystemPreProcessor>();
  private List<SystemPostProcessor> postProcessors = new ArrayList<SystemPostProcessor>();
  private ChunkedResponseHandler chunkedResponseHandler;
  /**
   * True between startManagement and stopManagement; it starts out false.
   */
  private boolean managed;

  /**
   * Each definition's interceptor is cast to the expected type, so a definition of the wrong kind
   * throws ClassCastException here; definitions whose interceptor is null are skipped. The lists
   * are built and handed over in order: pre-processors, then post-processors, then transaction
   * synchronizations.
   */
  public FrameworkInstanceApplicationContainer(FrameworkInstance framework) {
    frameworkInstance = framework;

    this.uuid = SystemUtils.generateRandomUUID();

    List<InterceptorDefinition> defs = frameworkInstance.getInstanceContext()
        .getPreProcessors();

    for (InterceptorDefinition def : defs) {
      SystemPreProcessor proc = (SystemPreProcessor) def.getInterceptor();

      if (proc != null)
        preProcessors.add(proc);
    }

    frameworkInstance.setSystemPreProcessors(preProcessors);

    defs = frameworkInstance.getInstanceContext().getPostProcessors();
    for (InterceptorDefinition def : defs) {
      SystemPostProcessor proc = (SystemPostProcessor) def.getInterceptor();

      if (proc != null)
        postProcessors.add(proc);
    }

    frameworkInstance.setSystemPostProcessors(postProcessors);
    
    // Unlike the processor lists, this one is not kept in a field; only the framework instance is
    // given it.
    List<TransactionSynchronization> syncs = new ArrayList<TransactionSynchronization>();
    defs = frameworkInstance.getInstanceContext().getTransactionSynchronizations();
    for (InterceptorDefinition def : defs) {
      TransactionSynchronization sync = (TransactionSynchronization) def.getInterceptor();

      if (sync != null)
    	  syncs.add(sync);
    }
    
    frameworkInstance.setTransactionSynchronizations(syncs);

    // Read once here, so getChunkedResponseHandler returns this cached handler rather than asking
    // the framework instance again.
    chunkedResponseHandler = frameworkInstance.getChunkedResponseHandler();

    // The container created last is the one reached through ApplicationContainerUtils.
    ApplicationContainerUtils.setApplicationContainer(this);
  }

  @Override
  public String[] getDeployedApplicationNames() {
    return frameworkInstance.getDeployedApplicationNames();
  }

  @Override
  public Application lookupApplication(String appName, String wasClientHost)
      throws ApplicationNotFoundException {

    return frameworkInstance.lookupDeployedApplication(appName, wasClientHost);
  }

  @Override
  public Application lookupApplication(String appName)
      throws ApplicationNotFoundException {
    return frameworkInstance.lookupDeployedApplication(appName);
  }

  /**
   * Package-private; BatchApplicationContainerSetter uses it to set the domain id on the wrapped
   * instance.
   */
  FrameworkInstance getFrameworkInstance() {
    return frameworkInstance;
  }
  
  /**
   * Returns the wrapped instance's UUID, not this container's own uuid from getUUID.
   */
  @Override
  public String getFrameworkInstanceId() {
    return frameworkInstance.getUUID();
  }

  public InstanceManagement getInstanceManager() {
    return frameworkInstance.getInstanceManager();
  }

  @Override
  public Map<String, String> getObjectNameProperties() {
    return frameworkInstance.getObjectNameProperties();
  }

  @Override
  public void startManagement(Map<String, String> infos) {
    // Same as the two-argument form, with no JobRunner.
    startManagement(infos, null);
  }

  /**
   * infos must not be null. For Runtime, only the text after the last '@' is kept: "a@b@node1"
   * gives node name "node1", and a value without '@' leaves the node name unchanged. Container and
   * Context are copied as given when they have text. The names are set before startInstanceManager
   * runs, and managed becomes true only if that call returns normally.
   */
  @Override
  public void startManagement(Map<String, String> infos, JobRunner jobRunner) {
    String envValue = null;

    if (StringUtils.hasText((envValue = infos.get("Runtime")))) {
      if (envValue.indexOf('@') != -1) {
        nodeName = envValue.substring(envValue.lastIndexOf('@') + 1);

        frameworkInstance.setNodeName(nodeName);
      }
    }

    if (StringUtils.hasText((envValue = infos.get("Container")))) {
      containerName = envValue;

      frameworkInstance.setContainerName(containerName);
    }

    if (StringUtils.hasText((envValue = infos.get("Context")))) {
      contextName = envValue;

      frameworkInstance.setContextName(contextName);
    }

    frameworkInstance.startInstanceManager(infos, jobRunner);

    managed = true;
  }

  /**
   * Stops the instance manager and clears managed; the stored node, container and context names
   * stay as they are.
   */
  @Override
  public void stopManagement() {
    frameworkInstance.stopInstanceManager();
    this.managed = false;
  }

  @Override
  public boolean isManaged() {
    return managed;
  }

  @Override
  public String getUUID() {
    return this.uuid;
  }

  @Override
  public String getName() {
    return frameworkInstance.getName();
  }

  @Override
  public String getDescription() {
    return frameworkInstance.getDescription();
  }

  @Override
  public String getDomainId() {
    return frameworkInstance.getDomainId();
  }

  @Override
  public String getRequestHeaderClassName() {
    // This getter and the class-name getters below read the instance context's request type on
    // every call instead of caching it.
    return frameworkInstance.getInstanceContext().getRequestType()
        .getHeaderClassName();
  }

  @Override
  public Map<String, IOmmFieldType> getHeaderFieldProperties() {
    return frameworkInstance.getHeaderFieldProperties();
  }

  @Override
  public String getRequestResolverClassName() {
    return frameworkInstance.getInstanceContext().getRequestType()
        .getRequestResolverClassName();
  }

  @Override
  public String getResponseResolverClassName() {
    return frameworkInstance.getInstanceContext().getRequestType()
        .getResponseResolverClassName();
  }

  @Override
  public String getRequestTraceClassName() {
    return frameworkInstance.getInstanceContext().getRequestType()
        .getRequestTraceClassName();
  }

  @Override
  public String getRequestInterceptorClassName() {
    return frameworkInstance.getInstanceContext().getRequestType()
        .getRequestInterceptorClassName();
  }

  @Override
  public String getServiceExecutorInterceptorClassName() {
    return frameworkInstance.getInstanceContext().getRequestType()
        .getServiceExecutorInterceptorClassName();
  }

  @Override
  public String getExceptionResolverClassName() {
    return frameworkInstance.getInstanceContext().getRequestType()
        .getExceptionResolverClassName();
  }

  @Override
  public boolean isImageLogging() {
    return frameworkInstance.getInstanceContext().getRequestType()
        .isImageLogging();
  }

  public File getApplicationHome() {
    return frameworkInstance.getApplicationHome();
  }

  /**
   * Null until startManagement receives a Runtime value that contains '@'.
   */
  @Override
  public String getNodeName() {
    return nodeName;
  }

  @Override
  public String getContainerName() {
    return containerName;
  }

  @Override
  public String getContextName() {
    return contextName;
  }

  @Override
  public String getSystemMode() {
    return frameworkInstance.getSystemMode();
  }

  @Override
  public DataSource getDataSoruce() {
    return frameworkInstance.getDatasource();
  }

  @Override
  public MessageSource getMessageSource() {
    return frameworkInstance.getMessageSource();
  }

  /**
   * False when the framework instance has no blackbox context.
   */
  @Override
  public boolean isBlackboxRecording() {
    return frameworkInstance.getBlackboxContext() != null ? frameworkInstance
        .getBlackboxContext().isRecording() : false;
  }

  @Override
  public boolean isExceptionElementTrace() {
    return frameworkInstance.getInstanceContext().isExceptionElementTrace();
  }

  @Override
  public boolean checkIfExceptionElementTraceable(String className,
      ResourceLoader resourceLoader) {
    return frameworkInstance.getInstanceContext()
        .checkIfExceptionElementTraceable(className, resourceLoader);
  }

  /**
   * The worker pool sizes and the wait timeout come from the framework instance unchanged.
   */
  @Override
  public int getInitWorkerPoolSize() {
    return frameworkInstance.getInitWorkerPoolSize();
  }

  @Override
  public int getMaxWorkerPoolSize() {
    return frameworkInstance.getMaxWorkerPoolSize();
  }

  @Override
  public long getWorkerWaitTimeout() {
    return frameworkInstance.getWorkerWaitTimeout();
  }
  
  @Override
  public String getExclusiveLoggingHome() {
      return frameworkInstance.getExclusiveLoggingHome();

  }

  @Override
  public ControlParameters getControlParameterIntance() {
    return frameworkInstance.getInstanceContext().getControlParameterInstance();
  }

  @Override
  public List<SystemPreProcessor> getPreProcessors() {
    return preProcessors;
  }

  @Override
  public List<SystemPostProcessor> getPostProcessors() {
    // Like getPreProcessors, returns the list the constructor built, not a copy.
    return postProcessors;
  }

  @Override
  public ChunkedResponseHandler getChunkedResponseHandler() {
    return chunkedResponseHandler;
  }

  /**
   * These deploy overloads pass through to the framework instance; the three-argument list form
   * below fixes useSameDeployLocation to false.
   */
  public void deployApplicationCandicates(File appHome, File applicationLocation)
      throws InvalidCommandException, ApplicationTargetException {
    frameworkInstance.deployApplicationCandicates(appHome, applicationLocation);
  }
  
  public void deployApplicationCandicates(File appHome, File applicationLocation,
      Set<BasePackageFilter> basePackageFilters, boolean useSameDeployLocation) throws ApplicationTargetException {
    frameworkInstance.deployApplicationCandicates(appHome, applicationLocation, basePackageFilters, useSameDeployLocation);
  }
  
  public void deployApplicationCandicates(File appHome, File applicationLocation, 
      List<String> basePackages, boolean useSameDeployLocation)
      throws InvalidCommandException, ApplicationTargetException {
    frameworkInstance.deployApplicationCandicates(appHome, applicationLocation, basePackages, useSameDeployLocation);
  }

  public void deployApplicationCandicates(File appHome, File applicationLocation, 
	      List<String> basePackages)
	      throws InvalidCommandException, ApplicationTargetException {
	    deployApplicationCandicates(appHome, applicationLocation, basePackages, false);
	  }
  
  public void deployApplication(String name, File applicationLocation)
      throws InvalidCommandException, ApplicationTargetException {
    frameworkInstance.deployApplication(name, applicationLocation);
  }

  public void undeployApplication(String name)
      throws InvalidCommandException, ApplicationTargetException {
    frameworkInstance.undeployApplication(name);
  }

  @Override
  public void clearDeployHome() {
    // Calls destroy, so the whole wrapped framework instance is destroyed, not only its deploy
    // home.
    destroy();
  }

  /**
   * Synchronized, so concurrent calls run one after another. It logs the container and instance
   * ids first, and skips the instance teardown when no instance is held.
   */
  public synchronized void destroy() {
    logger
        .info(
            "[{}] current ApplicationContainer [{}] with framework instance [{}/{}] will be destroyed.",
            new Object[] { getUUID(),
                this,
                (frameworkInstance != null ? frameworkInstance.getUUID()
                    : null),
                (frameworkInstance != null ? frameworkInstance : null) });

    if (frameworkInstance != null)
      frameworkInstance.destroy();
  }

  @Override
  public StringBuffer dumpClassLoaderStatus() {
    return frameworkInstance.dumpClassLoaderStatus();
  }

	@Override
	public BatchContext getBatchContext() {
		// Taken from the framework instance on every call.
		return frameworkInstance.getBatchContext();
	}
}
