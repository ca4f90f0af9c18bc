/*
 * Declares the contract of an application container. It covers identity, lookup of deployed
 * applications by name with or without a version, and starting and stopping management with
 * object-name properties and an optional job runner. It also exposes the settings used while
 * handling requests, such as resolver, interceptor and executor class names, header field types,
 * processors, worker pool sizes, a data source, a message source and a batch context.
 */
package bxm.container;

import bxm.SystemPostProcessor;
import bxm.SystemPreProcessor;
import bxm.app.Application;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.batch.BatchContext;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.message.MessageSource;
import bxm.request.ChunkedResponseHandler;
import bxm.request.support.IOmmFieldType;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Application Container.
 */
public interface ApplicationContainer {

	String NODE_ATTRIBUTE_NAME = "Runtime";

	String CONTAINER_ATTRIBUTE_NAME = "Container";

	String CONTEXT_ATTRIBUTE_NAME = "Context";

	String getUUID();

	String getFrameworkInstanceId();

	String getName();

	String getDescription();

	String getDomainId();

	String[] getDeployedApplicationNames();

	/**
	 * Lookup failure is signalled through the checked ApplicationNotFoundException, so callers
	 * must handle it; this overload also pins a version.
	 */
	Application lookupApplication(String applicationName,
			String applicationVersion) throws ApplicationNotFoundException;

	Application lookupApplication(String applicationName)
			throws ApplicationNotFoundException;

	Map<String, String> getObjectNameProperties();

	void startManagement(Map<String, String> objectNameProperties);

	/**
	 * Same as the one-argument form, but also hands the container a JobRunner.
	 */
	void startManagement(Map<String, String> objectNameProperties,
			JobRunner jobRunner);

	void stopManagement();

	boolean isManaged();

	boolean isImageLogging();

	String getRequestHeaderClassName();

	/**
	 * @return the headerFieldProperties
	 */
	Map<String, IOmmFieldType> getHeaderFieldProperties();

	String getRequestResolverClassName();

	String getResponseResolverClassName();

	String getRequestTraceClassName();	
	
	String getRequestInterceptorClassName();	
	
	String getServiceExecutorInterceptorClassName();
	
	String getExceptionResolverClassName();
	
	String getNodeName();

	String getContainerName();

	String getContextName();

	String getSystemMode();

	DataSource getDataSoruce();

	ControlParameters getControlParameterIntance();

	List<SystemPreProcessor> getPreProcessors();

	List<SystemPostProcessor> getPostProcessors();

	ChunkedResponseHandler getChunkedResponseHandler();	
	
	boolean isBlackboxRecording();

	boolean isExceptionElementTrace();
	
	/**
	 * Because a ResourceLoader is passed in, traceability can be decided against a caller-chosen
	 * loader rather than a fixed one.
	 */
	boolean checkIfExceptionElementTraceable(String className, ResourceLoader resourceLoader);
	
	/**
	 * @return the messageSource
	 */
	MessageSource getMessageSource();
	
	/**
	 * The interface fixes only the types here: int counts for the pool and a long for the timeout,
	 * whose unit it does not state.
	 */
	int getInitWorkerPoolSize();

	int getMaxWorkerPoolSize();

	long getWorkerWaitTimeout();

	String getExclusiveLoggingHome();	
	
	void clearDeployHome();

	StringBuffer dumpClassLoaderStatus();	
	
	BatchContext getBatchContext();

}
