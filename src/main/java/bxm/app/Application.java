/*
 * Holds the state a framework instance keeps for one deployed application: its services and their
 * cached instances, data sources, marshallers, lifecycle listeners, pre- and post-processor
 * definitions, and a client address filter. Framework-wide settings are read through the
 * FrameworkInstance given to setFrameworkInstance, so that call has to come before those getters
 * are used. Processors and service instances are built on demand through the
 * LightweightApplicationContext and cached in fields. Lifecycle events go to the registered
 * listeners through protected publish methods, which subclasses call alongside their prepare
 * implementations.
 */
package bxm.app;

import bxm.DataSourceAware;
import bxm.InterceptorDefinition;
import bxm.LoadAndInitializable;
import bxm.NilRefException;
import bxm.PostProcessor;
import bxm.PreProcessor;
import bxm.SystemPostProcessor;
import bxm.SystemPreProcessor;
import bxm.app.config.ApplicationConfigurationException;
import bxm.app.config.ApplicationType;
import bxm.app.event.ApplicationEvent;
import bxm.app.event.ApplicationListener;
import bxm.common.instance.config.BxmApplication;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.task.SimpleSyncTaskExecutor;
import bxm.container.RemoteServiceConnectedJmsExecutor;
import bxm.deferred.DeferredContext;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.FrameworkInstance;
import bxm.instance.ServiceNotFoundException;
import bxm.instance.ServiceOperationNotFoundException;
import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.das.DataAccessContext;
import bxm.instance.instrument.Instrument;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloading.instrument.TransactionalServiceOperationTransfomer;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.request.ChunkedResponseHandler;
import bxm.request.ContextHeader;
import bxm.request.support.IOmmFieldProperties;
import bxm.request.support.IOmmFieldType;
import bxm.request.support.ServiceIOmmFieldProperties;
import bxm.service.ContainerManagedService;
import bxm.service.Service;
import bxm.service.ServiceOperation;
import bxm.transaction.jms.JmsConnector;
import bxm.transaction.support.TransactionSynchronization;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for an application; subclasses supply both prepare variants, and everything else
 * here is shared state plus delegation to the framework instance.
 */
public abstract class Application implements LoadAndInitializable {
	private Logger logger = LoggerFactory.getLogger(Application.class);
	protected URL applicationSource;
	protected File deployedTarget;
	protected BxmApplication conf;
	/**
	 * Random identifier created once per object by the constructor and never reassigned here.
	 */
	protected String uuid;
	protected String applicationName;
	protected String description;
	/**
	 * Keyed by whatever key addDataSource received; getDataSource looks up with that same key even
	 * though its parameter is named uuid.
	 */
	protected Map<String, ApplicationDataSource> datasources = new HashMap<String, ApplicationDataSource>();
	/**
	 * The publish methods cast each definition's getInterceptor result to ApplicationListener and
	 * iterate while holding this list's monitor.
	 */
	protected List<InterceptorDefinition> applicationListeners = new LinkedList<InterceptorDefinition>();
	/**
	 * Both timestamps start at -1L, and no method in this class assigns them.
	 */
	protected long createdTime = -1L;
	protected long destroyedTime = -1L;
	protected ApplicationStage stage = ApplicationStage.NOTHING;
	protected ClassLoaderRef classLoaderRef;
	protected ApplicationClassLoader dirtyLoader;
	protected boolean shared;
	protected boolean dirty;
	protected ApplicationType applicationType = ApplicationType.UNDEFINED;
	protected ApplicationLogLevel logLevel;
	private String[] referenceApplications;
	protected Instrument instrument;
	protected List<InterceptorDefinition> preProcessorDefinitions = new LinkedList<InterceptorDefinition>();
	protected List<InterceptorDefinition> postProcessorDefinitions = new LinkedList<InterceptorDefinition>();
	/**
	 * Built from the matching definition lists by preparePreProcessors and preparePostProcessors;
	 * the getters read these fields without holding a lock when lazy init is off.
	 */
	protected volatile List<PreProcessor> preProcessors;
	protected volatile List<PostProcessor> postProcessors;
	protected Preloading preloading;
	protected ApplicationPreloadingFilter preloadingFilter;
	/**
	 * One row per configured pattern string, with one compiled Pattern per dot-separated token of
	 * that string; an empty array lets every address pass isValidClient.
	 */
	protected Pattern[][] validClientPatterns = new Pattern[0][0];
	/**
	 * The raw pattern strings last passed to resetValidClientPatterns, returned as they are by
	 * getValidatingClientPatterns.
	 */
	protected String[] validatingClients = new String[0];
	/**
	 * Keyed by service name; lookupService and lookupServiceOperation treat an entry that is not
	 * exposed the same as a missing one.
	 */
	protected Map<String, Service> services = new HashMap<String, Service>();
	protected LightweightApplicationContext applicationContext;
	protected DataSource containerDataSource;
	protected DataAccessContext dasContext;
	protected DeferredContext deferredContext;
	protected List<String> transactionRollbackForNames = new ArrayList<String>();
	protected List<String> transactionNoRollbackForNames = new ArrayList<String>();
	protected FrameworkInstance frameworkInstance;
	protected ServiceIOmmFieldProperties iommFieldProperties = new ServiceIOmmFieldProperties();
	/**
	 * Cache of service beans created or registered so far; every access in this class is
	 * synchronized on this map.
	 */
	protected Map<String, ContainerManagedService> serviceInstances = new HashMap<String, ContainerManagedService>();
	protected Map<BxmMarshallerFactory.Marshaller, IBxmMarshaller> marshallers = new HashMap<BxmMarshallerFactory.Marshaller, IBxmMarshaller>();
	protected Map<String, IBxmMarshaller> userMarshallers = new HashMap<String, IBxmMarshaller>();
	protected Object objectMapper;
	protected Set<Resource> beanCandidateResources = new HashSet<Resource>();
	protected DeployedResourceDefinitionScanner scanner;
	protected TransactionalServiceOperationTransfomer transformer;
	protected Map<String, String> contextInfo;
	protected boolean destroyed = false;

	public Application() {
		uuid = SystemUtils.generateRandomUUID();
	}

	@Override
	public boolean initialize(ClassLoaderRef ref) {
		return true;
	}

	@Override
	public boolean initialize() {
		return true;
	}

	public void addBeanCandidateResource(Resource resource) {
		beanCandidateResources.add(resource);
	}

	public abstract void prepare(FrameworkInstance frameworkInstance, ServletContext servletContext,
			Object applicationicConfiguration, Object managedInstances, ResourceLoader resourceLoader)
			throws ApplicationConfigurationException;

	public abstract void prepare(FrameworkInstance frameworkInstance, ServletContext servletContext,
			Object applicationicConfiguration, Object managedInstances, ResourceLoader resourceLoader,
			List<String> filesNeedToBeloaded) throws ApplicationConfigurationException;

	public void setTransactionalServiceOperationTransfomer(TransactionalServiceOperationTransfomer transformer) {
		this.transformer = transformer;
	}

	/**
	 * Updates the field first, then passes the stage to the class loader behind classLoaderRef; if
	 * that reference throws NilRefException because it yields no loader, only the field changes.
	 */
	public void setStage(ApplicationStage stage) {
		this.stage = stage;
		if (classLoaderRef != null) {
			try {
				classLoaderRef.getClassLoader().setStage(stage);
			} catch (NilRefException ne) {

			}
		}
	}

	public ApplicationStage getStage() {
		return stage;
	}

	public String getUUID() {
		return uuid;
	}

	public void setLightweightApplicationContext(LightweightApplicationContext context) {
		this.applicationContext = context;
	}

	public LightweightApplicationContext getLightweightApplicationContext() {
		return applicationContext;
	}

	public void setFrameworkInstance(FrameworkInstance frameworkInstance) {
		this.frameworkInstance = frameworkInstance;
	}

	/**
	 * Returns false until a framework instance is attached, instead of failing.
	 */
	public boolean isImageLogging() {
		return frameworkInstance != null
				? frameworkInstance.getInstanceContext().getRequestType().isImageLogging()
				: false;
	}

	public boolean isBlackboxRecording() {
		return frameworkInstance != null && frameworkInstance.getBlackboxContext() != null
				? frameworkInstance.getBlackboxContext().isRecording()
				: false;
	}

	/**
	 * This getter and the ones below it down to getApplicationInitailizerReference fall back to
	 * false, -1L or null when the framework instance or its application loader is missing, so they
	 * can be called before loading is fully wired.
	 */
	public boolean isDeferredInit() {
		return frameworkInstance != null && frameworkInstance.getApplicationLoader() != null
				? frameworkInstance.getApplicationLoader().isDeferredInit()
				: false;
	}

	public long getDeferredInitInterval() {
		return frameworkInstance != null && frameworkInstance.getApplicationLoader() != null
				? frameworkInstance.getApplicationLoader().getDeferredInitInterval()
				: -1L;
	}

	public boolean isLazyInit() {
		return frameworkInstance != null && frameworkInstance.getApplicationLoader() != null
				? frameworkInstance.getApplicationLoader().isLazyInit()
				: false;
	}

	public boolean isSessionfactroyLazyinit() {
		return frameworkInstance != null && frameworkInstance.getApplicationLoader() != null
				? frameworkInstance.getApplicationLoader().isSessionfactoryLazyinit()
				: false;
	}

	public boolean isLazyInitFilteringRequired() {
		return frameworkInstance != null && frameworkInstance.getApplicationLoader() != null
				? frameworkInstance.getApplicationLoader().isLazyInitFilteringRequired()
				: false;
	}

	public boolean checkLazyInitRuleFilter(String beanName, ResourceLoader resourceLoader) {
		return frameworkInstance != null && frameworkInstance.getApplicationLoader() != null
				? frameworkInstance.getApplicationLoader().checkLazyInitRuleFilter(beanName, resourceLoader)
				: false;
	}

	public ApplicationInitializerReference getApplicationInitailizerReference() {
		return frameworkInstance != null && frameworkInstance.getApplicationLoader() != null
				? frameworkInstance.getApplicationLoader().getApplicationInitailizerReference()
				: null;
	}
	
	/**
	 * From here on, getters dereference frameworkInstance without a null check, so calling them
	 * before setFrameworkInstance throws NullPointerException.
	 */
	public long getForcedTimeout() {
		return frameworkInstance.getInstanceContext().getForcedTimeout();
	}

	public boolean isUseOnlyPredefinedBeanProcessors() {
		return frameworkInstance.getApplicationLoader().isUseOnlyPredefinedBeanProcessors();
	}

	public void setContainerDataSource(DataSource dataSource) {
		this.containerDataSource = dataSource;
	}

	public ApplicationLoadingMode getApplicationLoadingMode() {
		return frameworkInstance.getApplicationLoader().getLoadingMode();
	}

	public List<SystemPreProcessor> getSystemPreProcessors() {
		return frameworkInstance.getSystemPreProcessors();
	}

	public List<SystemPostProcessor> getSystemPostProcessors() {
		return frameworkInstance.getSystemPostProcessors();
	}

	public List<TransactionSynchronization> getTransactionSynchronizations() {
		return frameworkInstance.getTransactionSynchronizations();
	}

	public DataSource getContainerDataSource() {
		return containerDataSource;
	}

	public String getRequestHeaderClassName() {
		return frameworkInstance.getInstanceContext().getRequestType().getHeaderClassName();
	}

	public String getRequestResolverClassName() {
		return frameworkInstance.getInstanceContext().getRequestType().getRequestResolverClassName();
	}

	public String getResponseResolverClassName() {
		return frameworkInstance.getInstanceContext().getRequestType().getResponseResolverClassName();
	}

	public String getRequestTraceClassName() {
		return frameworkInstance.getInstanceContext().getRequestType().getRequestTraceClassName();
	}

	public String getRequestInterceptorClassName() {
		return frameworkInstance.getInstanceContext().getRequestType().getRequestInterceptorClassName();
	}

	/**
	 * Throws IllegalStateException rather than returning null when either the framework instance
	 * or its JMS connector is missing.
	 */
	public JmsConnector getJmsConnector() {
		if (frameworkInstance == null || frameworkInstance.getJmsConnector() == null)
			throw new IllegalStateException("Jms Connector not prepared. check frameworkinstance configuration.");
		return frameworkInstance.getJmsConnector();
	}
	public RemoteServiceConnectedJmsExecutor<ContextHeader> getRemoteServiceConnectedJmsExecutor() {
		// Requires a JMS connector as well as the executor itself; if any of the three is missing,
		// the same IllegalStateException is thrown.
		if (frameworkInstance == null || frameworkInstance.getJmsConnector() == null
		        || frameworkInstance.getRemoteServiceConnectedJmsExecutor() == null) {
			throw new IllegalStateException("Jms Connector not prepared. check frameworkinstance configuration.");
		}else
		    return frameworkInstance.getRemoteServiceConnectedJmsExecutor();
	}
	public void setDataAccessContext(DataAccessContext dasContext) {
		this.dasContext = dasContext;
	}

	public DataAccessContext getDataAccessContext() {
		return this.dasContext;
	}

	public DeferredContext getDeferredContext() {
		return deferredContext;
	}

	public void setDeferredContext(DeferredContext deferredContext) {
		this.deferredContext = deferredContext;
	}

	/**
	 * Returns the live list, so a caller's changes to it are seen by this application.
	 */
	public List<String> getTransactionRollbackForNames() {
		return transactionRollbackForNames;
	}

	public void setTransactionRollbackForNames(List<String> transactionRollbackForNames) {
		this.transactionRollbackForNames = transactionRollbackForNames;
	}

	public List<String> getTransactionNoRollbackForNames() {
		return transactionNoRollbackForNames;
	}

	public ControlParameters getControlParameterIntance() {
		return frameworkInstance.getInstanceContext().getControlParameterInstance();
	}
	public void setTransactionNoRollbackForNames(List<String> transactionNoRollbackForNames) {
		this.transactionNoRollbackForNames = transactionNoRollbackForNames;
	}

	/**
	 * Resolution, including any use of remoteAddress, is left entirely to the framework instance.
	 */
	public DeployedApplication lookupDeployedApplication(String name, String remoteAddress)
			throws ApplicationNotFoundException {
		return frameworkInstance.lookupDeployedApplication(name, remoteAddress);
	}

	public void setApplicationSource(URL url) {
		this.applicationSource = url;
	}

	public URL getApplicationSource() {
		return applicationSource;
	}

	public File getDeployedTarget() {
		return deployedTarget;
	}

	public void setDeployedTarget(File deployedTarget) {
		this.deployedTarget = deployedTarget;
	}

	public void setConfiguration(BxmApplication conf) {
		this.conf = conf;
	}

	public BxmApplication getConfiguration() {
		return conf;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ApplicationType getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(ApplicationType applicationType) {
		this.applicationType = applicationType;
	}

	public void addDataSource(String key, ApplicationDataSource dataSource) {
		datasources.put(key, dataSource);
	}

	public ApplicationDataSource getDataSource(String uuid) {
		return datasources.get(uuid);
	}

	public Map<String, ApplicationDataSource> getDataSources() {
		return datasources;
	}

	public void addApplicationListener(InterceptorDefinition listener) {
		applicationListeners.add(listener);
	}

	public List<InterceptorDefinition> getApplicationListeners() {
		return applicationListeners;
	}

	public void setApplicationListeners(List<InterceptorDefinition> applicationListeners) {
		this.applicationListeners = applicationListeners;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getDestroyedTime() {
		return destroyedTime;
	}

	public ApplicationStage getCurrentStage() {
		return stage;
	}

	public ClassLoaderRef getClassLoaderRef() {
		return classLoaderRef;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public ApplicationLogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(ApplicationLogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public void setReferenceApplications(String[] refs) {
		this.referenceApplications = refs;
	}

	/**
	 * Returns an empty array when nothing was set, so callers can loop over the result without a
	 * null check.
	 */
	public String[] getReferenceApplications() {
		return referenceApplications != null ? referenceApplications : new String[0];
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public List<InterceptorDefinition> getPreProcessorDefinitions() {
		return this.preProcessorDefinitions;
	}

	public void setPreProcessorDefinitions(List<InterceptorDefinition> preProcessors) {
		this.preProcessorDefinitions = preProcessors;
	}

	public List<InterceptorDefinition> getPostProcessorDefinitions() {
		return this.postProcessorDefinitions;
	}

	public void setPostProcessorDefinitions(List<InterceptorDefinition> postProcessors) {
		this.postProcessorDefinitions = postProcessors;
	}
	
	/**
	 * With lazy init, the first caller builds the list while holding this object's lock, and later
	 * callers find it non-null; without lazy init the field is returned as it is, which is null
	 * unless preparePreProcessors has already run.
	 */
	public List<PreProcessor> getPreProcessors() {
		if (frameworkInstance.getApplicationLoader().isLazyInit()) {
			synchronized (this) {
				if (preProcessors == null)
					preparePreProcessors();
			}
		}
		return preProcessors;
	}

	/**
	 * Same lazy-build rule as getPreProcessors, applied to the post-processor list.
	 */
	public List<PostProcessor> getPostProcessors() {
		if (frameworkInstance.getApplicationLoader().isLazyInit()) {
			synchronized (this) {
				if (postProcessors == null)
					preparePostProcessors();
			}
		}
		return postProcessors;
	}

	public ChunkedResponseHandler getChunkedResponseHandler() {
		return frameworkInstance.getChunkedResponseHandler();
	}
	
	public void setMarshaller(BxmMarshallerFactory.Marshaller type, IBxmMarshaller marshaller) {
		marshallers.put(type, marshaller);
	}

	public IBxmMarshaller getMarshaller(BxmMarshallerFactory.Marshaller type) {
		return marshallers.get(type);
	}

	public void setUserMarshaller(String name, IBxmMarshaller marshaller) {
		userMarshallers.put(name, marshaller);
	}

	public IBxmMarshaller getUserMarshaller(String name) {
		return userMarshallers.get(name);
	}

	public void setObjectMapper(Object objectMapper) {
		this.objectMapper = objectMapper;
	}

	public Object getObjectMapper() {
		return this.objectMapper;
	}

	public Preloading getPreloading() {
		return preloading;
	}

	public void setPreloading(Preloading preloading) {
		this.preloading = preloading;
	}

	public void addPreProcessor(InterceptorDefinition processor) {
		this.preProcessorDefinitions.add(processor);
	}

	public void addPostProcessor(InterceptorDefinition processor) {
		this.postProcessorDefinitions.add(processor);
	}

	public boolean isValidClient(String ipAddress) {
		// A null or blank address is accepted without looking at any pattern.
		if (!StringUtils.hasText(ipAddress))
			return true;
		else {
			boolean valid = true;
			String[] addrTokens = StringUtils.tokenizeToStringArray(ipAddress, ".");
			// valid is reset for each row; the first full match ends the search, and if there are
			// no rows at all the method returns true.
			for (Pattern[] patterns : validClientPatterns) {
				valid = true;
				for (int i = 0; i < patterns.length; i++) {
					// an address with fewer parts than the pattern cannot match it
					if (i >= addrTokens.length || !patterns[i].matcher(addrTokens[i]).matches()) {
						valid = false;
						break;
					}
				}
				if (valid)
					break;
			}
			return valid;
		}
	}

	public String[] getValidatingClientPatterns() {
		return validatingClients;
	}

	/**
	 * Compiles each string into a row of per-token regexes and then replaces the whole pattern
	 * array with a single assignment, so isValidClient reads either the old rows or the new ones.
	 */
	public void resetValidClientPatterns(String... ipPatterns) {
		// A null argument leaves both the raw strings and the compiled patterns unchanged.
		if (ipPatterns == null)
			return;
		
		this.validatingClients = ipPatterns;
		
		Pattern[][] patternsToUse = new Pattern[ipPatterns.length][];
		int index = 0;
		for (String validStr : ipPatterns) {
			List<Pattern> patterns = new ArrayList<Pattern>();
			String[] applyTokens = StringUtils.tokenizeToStringArray(validStr, ".");
			for (int i = 0; i < applyTokens.length; i++) {
				// Only "*" is rewritten, into a group of one to three digits; every other
				// character of the token is compiled as regex syntax, so "1.." style tokens or
				// other metacharacters are interpreted by Pattern.
				patterns.add(Pattern.compile(StringUtils.replace(applyTokens[i], "*", "(\\d{1,3})")));
			}
			patternsToUse[index++] = patterns.toArray(new Pattern[patterns.size()]);
		}
		this.validClientPatterns = patternsToUse;
	}

	/**
	 * Clears only the compiled rows, so every address passes afterwards, while
	 * getValidatingClientPatterns still returns the previously set strings.
	 */
	public void resetValidClientPatterns() {
		this.validClientPatterns = new Pattern[0][0];
	}

	public Map<String, Service> getServices() {
		return services;
	}

	/**
	 * Throws ServiceNotFoundException both when the name is unknown and when the service exists
	 * but is not exposed.
	 */
	public Service lookupService(String serviceName) throws ServiceNotFoundException {
		Service svc = services.get(serviceName);
		if (svc != null && svc.isExposed())
			return svc;
		else
			throw new ServiceNotFoundException(applicationName, serviceName);
	}

	/**
	 * Both the service and the operation have to be exposed; any failure along the way ends in the
	 * single ServiceOperationNotFoundException at the bottom.
	 */
	public ServiceOperation lookupServiceOperation(String serviceName, String operationName)
			throws ServiceOperationNotFoundException {
		Service svc = services.get(serviceName);
		if (svc != null && svc.isExposed()) {
			ServiceOperation op = svc.lookupOperation(operationName);
			if (op != null && op.isExposed())
				return op;
		}
		throw new ServiceOperationNotFoundException(serviceName, operationName);
	}

	/**
	 * Registration is silently ignored for a name that is not already among the services, so
	 * services must be populated first.
	 */
	public void registerServiceInstance(String serviceName, ContainerManagedService serviceInstance) {
		if (services.containsKey(serviceName)) {
			synchronized (serviceInstances) {
				serviceInstances.put(serviceName, serviceInstance);
			}
		}
	}

	/**
	 * Serves cached instances first; on a miss it asks the application context for the bean, then
	 * registers it so later lookups skip creation.
	 */
	public ContainerManagedService lookupServiceInstance(String serviceName) throws ServiceNotFoundException {
		ContainerManagedService instance;
		synchronized (serviceInstances) {
			instance = serviceInstances.get(serviceName);
		}
		if (instance != null)
			return instance;
		else {// management bean isn't loaded yet.
			logger.debug("request bean creation for service [{}].", serviceName);
			// Bean creation runs outside the map's lock, so two threads that miss at the same time
			// can both create an instance.
			Object serviceInstance = applicationContext.getBean(serviceName);
			if (serviceInstance instanceof ContainerManagedService) {
				synchronized (serviceInstances) {
					// Re-checks under the lock so that the first registered instance wins, and a
					// later racer returns that one and drops its own.
					ContainerManagedService existing = serviceInstances.get(serviceName);
					if (existing != null)
						return existing;
					logger.debug("register ContainerManagedBean Instance [{}].", serviceName);	
					// Once the application is destroyed, the new instance is still returned to the
					// caller but is not cached.
					if (!isDestroyed()) {
						serviceInstances.put(serviceName, (ContainerManagedService) serviceInstance);
					}
				}
			} else
				throw new ServiceNotFoundException(applicationName, serviceName, "requested service type is not matched with ["
						+ ContainerManagedService.class.getName() + "].");

			return (ContainerManagedService) serviceInstance;
		}
	}

	public int getServiceCount() {
		return services.size();
	}

	/**
	 * Each publish method walks the listener definitions in list order and passes one call per
	 * non-null listener to SimpleSyncTaskExecutor, differing only in which listener callback runs.
	 */
	protected void publishPostInitializeEvent(final ApplicationEvent event) {
		SimpleSyncTaskExecutor executor = SimpleSyncTaskExecutor.executor();
		// The lock is taken on the list object held at call time; setApplicationListeners can
		// replace that object with another.
		synchronized (applicationListeners) {
			Iterator<InterceptorDefinition> defs = applicationListeners.iterator();
			while (defs.hasNext()) {
				final ApplicationListener listener = (ApplicationListener) defs.next().getInterceptor();
				// A definition whose getInterceptor returns null is skipped rather than
				// cast-checked further.
				if (listener == null)
					continue;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						listener.postApplicationInitialize(event);
					}
				});
			}
		}
	}

	protected void publishPrepareDestroyEvent(final ApplicationEvent event) {
		SimpleSyncTaskExecutor executor = SimpleSyncTaskExecutor.executor();
		synchronized (applicationListeners) {
			Iterator<InterceptorDefinition> defs = applicationListeners.iterator();
			while (defs.hasNext()) {
				final ApplicationListener listener = (ApplicationListener) defs.next().getInterceptor();
				if (listener == null)
					continue;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						listener.prepareApplicationDestroy(event);
					}
				});
			}
		}
	}

	protected void publishPredeployedEvent(final ApplicationEvent event) {
		SimpleSyncTaskExecutor executor = SimpleSyncTaskExecutor.executor();
		synchronized (applicationListeners) {
			Iterator<InterceptorDefinition> defs = applicationListeners.iterator();
			while (defs.hasNext()) {
				final ApplicationListener listener = (ApplicationListener) defs.next().getInterceptor();
				if (listener == null)
					continue;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						listener.predeployed(event);
					}
				});
			}
		}
	}

	protected void publishDeployedEvent(final ApplicationEvent event) {
		SimpleSyncTaskExecutor executor = SimpleSyncTaskExecutor.executor();
		synchronized (applicationListeners) {
			Iterator<InterceptorDefinition> defs = applicationListeners.iterator();
			while (defs.hasNext()) {
				final ApplicationListener listener = (ApplicationListener) defs.next().getInterceptor();
				if (listener == null)
					continue;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						listener.deployed(event);
					}
				});
			}
		}
	}

	protected void publishUndeployedEvent(final ApplicationEvent event) {
		SimpleSyncTaskExecutor executor = SimpleSyncTaskExecutor.executor();
		synchronized (applicationListeners) {
			Iterator<InterceptorDefinition> defs = applicationListeners.iterator();
			while (defs.hasNext()) {
				final ApplicationListener listener = (ApplicationListener) defs.next().getInterceptor();
				if (listener == null)
					continue;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						listener.undeployed(event);
					}
				});
			}
		}
	}

	public IOmmFieldProperties getIommFieldProperties() {
		return iommFieldProperties;
	}

	public Map<String, IOmmFieldType> getHeaderFieldProperties() {
		return frameworkInstance.getHeaderFieldProperties();
	}

	public boolean isStoredBeanCreationTrace(String beanName) {
		return false;
	}

	public void storeBeanCreationTrace(String beanName, StringBuilder sb) {
		if (ApplicationLogLevel.DEBUG.level() < logLevel.level())
			return;
	}

	public String loadBeanCreationTrace(String beanName) {
		if (ApplicationLogLevel.DEBUG.level() < logLevel.level())
			return "";
		else
			return "";
	}

	public boolean isDestroyed() {
		return destroyed;
	}
	
	public void dirtyClear() {
		if (dirtyLoader != null)
			dirtyLoader.destroy();
	}

	public boolean destroy() {
		return true;
	}

	/**
	 * Does nothing once the list exists. Otherwise it walks the definitions in order: a definition
	 * with a bean name is resolved through the application context, and one without a bean name
	 * uses its own interceptor object.
	 */
	protected void preparePreProcessors() {

		if (preProcessors == null) {

			preProcessors = new ArrayList<PreProcessor>();

			for (InterceptorDefinition def : preProcessorDefinitions) {
				// Every pre-processor definition must be an ApplicationPreProcessor, or this cast
				// throws ClassCastException and leaves a partly filled list behind.
				if (StringUtils.hasText(((ApplicationPreProcessor) def).getBeanName())) {
					PreProcessor proc = (PreProcessor) applicationContext
							.getBean(((ApplicationPreProcessor) def).getBeanName());
					// DataSourceAware processors receive the container data source before they are
					// added; null results are dropped, so the list can be shorter than the
					// definitions.
					if (proc instanceof DataSourceAware)
						((DataSourceAware) proc).setDataSource(containerDataSource);
					if (proc != null)
						preProcessors.add(proc);
				} else {
					PreProcessor proc = (PreProcessor) def.getInterceptor();
					if (proc instanceof DataSourceAware)
						((DataSourceAware) proc).setDataSource(containerDataSource);
					if (proc != null)
						preProcessors.add(proc);
				}
			}
		}
	}

	/**
	 * Mirrors preparePreProcessors for post-processors, requiring every definition to be an
	 * ApplicationPostProcessor and injecting the container data source the same way.
	 */
	protected void preparePostProcessors() {

		if (postProcessors == null) {

			postProcessors = new ArrayList<PostProcessor>();

			for (InterceptorDefinition def : postProcessorDefinitions) {
				if (StringUtils.hasText(((ApplicationPostProcessor) def).getBeanName())) {
					PostProcessor proc = (PostProcessor) applicationContext
							.getBean(((ApplicationPostProcessor) def).getBeanName());
					if (proc instanceof DataSourceAware)
						((DataSourceAware) proc).setDataSource(containerDataSource);
					if (proc != null)
						postProcessors.add(proc);
				} else {
					PostProcessor proc = (PostProcessor) def.getInterceptor();
					if (proc instanceof DataSourceAware)
						((DataSourceAware) proc).setDataSource(containerDataSource);
					if (proc != null)
						postProcessors.add(proc);
				}
			}
		}
	}
}
