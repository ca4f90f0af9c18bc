/*
 * Ties one application to a class-loader reference and walks it through its stages. The
 * constructor and initialize set up preloading filters, instrumentation and the resource scanner.
 * prepare then initializes interceptor definitions, scans bean candidates, preloads classes and
 * builds the lightweight application context, ending at PREPARED. The predeployed, deployed and
 * undeployed methods publish lifecycle events, and destroy tears everything down, but only from
 * the THROWABLE stage. prepare relies on the scanner that initialize creates, so initialize has to
 * run first. The class also serves as a service registry keyed by name.
 */
package bxm.app;

import bxm.InterceptorDefinition;
import bxm.NilRefException;
import bxm.app.config.ApplicationConfigurationException;
import bxm.app.event.ApplicationEvent;
import bxm.common.instance.config.BxmApplication;
import bxm.instance.FrameworkInstance;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.loader.classloader.ClassLoaderStatus;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.service.Service;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Application deployed to a framework instance.
 * 
 * 
 */
public class DeployedApplication extends Application implements
		ServiceRegistry {

	private Logger logger = LoggerFactory
			.getLogger(DeployedApplication.class);

	/**
	 * Stores the reference, builds the preloading filter against that same reference, and records
	 * the creation time before the first stage is set.
	 */
	public DeployedApplication(ClassLoaderRef ref) {
		super();
		this.classLoaderRef = ref;
		preloadingFilter = new ApplicationPreloadingFilter(ref);
		createdTime = System.currentTimeMillis();
		setStage(ApplicationStage.STARTED_INITIALIZING);
	}

	@Override
	public boolean initialize(ClassLoaderRef ref) {
		// Runs the parent initialization first, then resets the stage and replaces the stored
		// reference. The preloading filter stays as built in the constructor.
		super.initialize(ref);
		this.setStage(ApplicationStage.STARTED_INITIALIZING);
		this.classLoaderRef = ref;
		// Preloading is optional. Only a failure while applying its filters makes initialize
		// return false; a scanner failure further down is just logged, and the method still
		// reaches STARTED_INITIALIZED and returns true.
		if (null != preloading) {
			try {
				this.preloadingFilter.applyPreloadingFilters(preloading);
			} catch (Exception e) {
				logger.error("[{}]: preloadingfilter configuration failed.",
						this.getUUID(), e);
				return false;
			}
		}
		// The instrument transformer is applied to the class loader before resource scanning
		// starts.
		ref.getClassLoader().applyInstrumentTransformer(this.instrument);

		// Deployed Resource scanning.
		try {
			logger.trace("DeployedApplication {} , transformer {}",
					this.classLoaderRef, this.transformer);
			// The scanner is kept in a field because prepare calls scanResources on it later.
			this.scanner = new DeployedResourceDefinitionScanner(
					this.transformer);
			this.scanner.applyResourceManagedTransformer(this,
					this.classLoaderRef);
		} catch (Exception e) {
			logger.error("deployed resource registration is failed.", e);
		}
		this.setStage(ApplicationStage.STARTED_INITIALIZED);
		return true;
	}

	/**
	 * Prepare for holding application properties before deploy it to
	 * FrameworkInstance.
	 * 
	 * 
	 * @param frameworkInstance
	 *            framework instance.
	 * @param servletContext
	 *            current context instance which is using on servlet interface.
	 * @param singletonLock
	 *            object for singleton.
	 * @param initializationLock
	 *            object for creating order of Application and FrameworkInstance
	 * @param legacyLoader
	 *            resource loader used while scanning resources.
	 * @throws ApplicationConfigurationException
	 */
	@Override
	public void prepare(FrameworkInstance frameworkInstance,
			ServletContext servletContext, Object singletonLock,
			Object initializationLock, ResourceLoader legacyLoader)
			throws ApplicationConfigurationException {
		// Delegates with null basePackages, so scanning uses the explicit candidate resources or,
		// failing those, the empty package.
		prepare(frameworkInstance, servletContext, singletonLock,
				initializationLock, legacyLoader, null);
	}

	/**
	 * Prepare for holding application properties before deploy it to
	 * FrameworkInstance.
	 * 
	 * 
	 * @param frameworkInstance
	 *            framework instance.
	 * @param servletContext
	 *            current context instance which is using on servlet interface.
	 * @param singletonLock
	 *            object for singleton.
	 * @param initializationLock
	 *            object for creating order of Application and FrameworkInstance
	 * @param legacyLoader
	 *            resource loader used while scanning resources.
	 * @param basePackages
	 *            base paths for scanning and registering bean resources.
	 * @throws ApplicationConfigurationException
	 */
	@Override
	public void prepare(FrameworkInstance frameworkInstance,
			ServletContext servletContext, Object singletonLock,
			Object initializationLock, ResourceLoader legacyLoader,
			List<String> basePackages)
			throws ApplicationConfigurationException {

		// Start time for the total elapsed time logged once the application is prepared.
		long now = System.currentTimeMillis();
		logger.info("================================================================");
		logger.info("application [{}] preparation is started.", applicationName);
		// Interceptor is manage by DeployedApplication.
		Iterator<InterceptorDefinition> defs = applicationListeners.iterator();
		initializeInterceptors(defs, "application listener", classLoaderRef);
		defs = preProcessorDefinitions.iterator();
		initializeInterceptors(defs, "application preprocessor", classLoaderRef);
		defs = postProcessorDefinitions.iterator();
		initializeInterceptors(defs, "application postprocessor",
				classLoaderRef);

		// A LinkedHashSet keeps scan order. If scanning throws, the set stays empty, and the
		// context below is still built from it.
		Set<MetadataReader> beanCandidates = new LinkedHashSet<MetadataReader>();
		this.setStage(ApplicationStage.STARTED_PRELOADING);
		try {
			long lnow = System.currentTimeMillis();
			// Explicit candidate resources take precedence over base packages, and the empty
			// package string is the fallback. Example: an empty resource list with basePackages
			// ["a.b"] takes the second branch.
			if (null != this.beanCandidateResources
					&& this.beanCandidateResources.size() > 0) {
				beanCandidates = this.scanner.scanResources(this,
						classLoaderRef, frameworkInstance
								.getApplicationLoader().isCacheServiceIOProperties(),
						legacyLoader,
						beanCandidateResources.toArray(new Resource[beanCandidateResources
								.size()]));
			} else if (basePackages != null && basePackages.size() > 0){
				beanCandidates = this.scanner.scanResources(this,
						classLoaderRef, frameworkInstance
								.getApplicationLoader().isCacheServiceIOProperties(),
						legacyLoader,
						basePackages.toArray(new String[basePackages.size()]));
			} else {
				beanCandidates = this.scanner.scanResources(this,
						classLoaderRef, frameworkInstance
								.getApplicationLoader().isCacheServiceIOProperties(),
						legacyLoader,
						"");
			}
			logger.info("{} resources are registered for application [{}]. elapsedtime is [{}].",
					beanCandidates.size(), applicationName,
					System.currentTimeMillis() - lnow);
		} catch (Exception e) {
			logger.error("deployed resource registration is failed.",
					e);
		}

		// Preloading scans the class loader through the filter from the constructor. A failure is
		// logged and the stage still moves to STARTED_PRELOADED.
		if (null != preloading) {
			try {
				long preloadnow = System.currentTimeMillis();
				int loadedClassesCount = (new ApplicationPreloadingScanner(
						preloadingFilter, preloading)).scanResources(classLoaderRef);
				logger.info("{} classes are preloaded for application[{}]. elapsedtime is[{}]",
						loadedClassesCount, applicationName,
						System.currentTimeMillis() - preloadnow);
			} catch (Exception e) {
				logger.error("classes preloading failed.", e);
			}
		}
		this.setStage(ApplicationStage.STARTED_PRELOADED);
		
		@SuppressWarnings("unchecked")
		String applicationContextClassName = "bxm.context.SpringLightweightApplicationContext";
		try {
			Class<LightweightApplicationContext> targetClass = (Class<LightweightApplicationContext>) classLoaderRef
					.getClassLoader().loadClass(applicationContextClassName);
			Constructor<LightweightApplicationContext> cotr = targetClass
					.getDeclaredConstructor(String.class);

			LightweightApplicationContext applicationContext = cotr
					.newInstance(conf.getName());

			// application context configuration resource path.
			BxmApplication.LightweightContext lctx = this.conf.getLightweightContext();
			// When no lightweight context is configured, the location passed on is null.
			String configLocation = lctx != null ? lctx.getResource() : null;
			
			long ctxnow = System.currentTimeMillis();
			applicationContext.initializeApplicationContext(servletContext,
					configLocation, classLoaderRef, this, singletonLock,
					initializationLock, beanCandidates);
			logger.info("applicationConext[{}] initialized.[{}]", 
					applicationName, System.currentTimeMillis() - ctxnow);
			
			// The context is stored only after its initialization returns without error.
			setLightweightApplicationContext(applicationContext);
		} catch (Throwable th) {
			logger.error("requested application configuration  is failed.", th);
			throw new ApplicationConfigurationException(th.getMessage(), th);
		}
		this.setStage(ApplicationStage.PREPARED);
		logger.info("[{}/{}] application is prepared.. [{}]", uuid,
                applicationName,
				(System.currentTimeMillis() - now));
		logger.info("================================================================");
		// The post-initialize event goes out only after the stage is PREPARED.
		publishPostInitializeEvent(new ApplicationEvent(this));
	}
	
	/**
	 * parentUuid is FrameworkInstance 's UUID.
	 */
	public void predeployed(String parentUuid, DataSource ds) {
	    logger.info("applicationTrace [{}/{}] application is predeployed to framework instance [{}].",
                uuid,
	            applicationName,
	            parentUuid);
	    
	    // Unless the application loader is in lazy-init mode, preprocessors and postprocessors are
	    // prepared before the event is published.
	    if(! frameworkInstance.getApplicationLoader().isLazyInit()){
	        // prepare interceptors before publishing the event.
	        preparePreProcessors();
	        preparePostProcessors();
	    }
        
	    // The event carries the framework instance UUID and the data source, which listeners
	    // receive as given.
	    publishPredeployedEvent(new ApplicationEvent(this, parentUuid, ds));
	}

	/**
	 * parentUuid is FrameworkInstance 's UUID.
	 */
	public void deployed(String parentUuid, DataSource ds) {
	    logger.info("applicationTrace [{}/{}] application is deployed to framework instance [{}].",
                uuid,
	            applicationName,
	            parentUuid);
	    
        if(! frameworkInstance.getApplicationLoader().isLazyInit()){
            // prepare interceptors before publishing the event.
            preparePreProcessors();
            preparePostProcessors();
        }
	    
		// Same ordering as predeployed: processors are prepared first (when not lazy), then the
		// event is published.
		publishDeployedEvent(new ApplicationEvent(this, parentUuid, ds));
	}

	public void undeployed(String parentUuid, DataSource ds) {
	    logger.info("applicationTrace [{}/{}] application is undeployed from framework instance [{}].",
                uuid,
	            applicationName,
	            parentUuid);
		// Unlike the deploy paths, undeploying prepares no processors; it only publishes the
		// event.
		publishUndeployedEvent(new ApplicationEvent(this, parentUuid, ds));
	}

	/**
	 * Only logs; no event is published.
	 */
	public void throwawayed(String parentUuid) {
	    logger.info("applicationTrace [{}/{}] application is throwawayed from framework instance [{}].",
                uuid,
	            applicationName,
	            parentUuid);
	}

	/**
	 * invoke InterceptorDefinition#initialize method each interceptor definition.
	 * 
	 * @param defs
	 * @param type
	 * @param ref
	 */
	protected void initializeInterceptors(Iterator<InterceptorDefinition> defs,
			String type, ClassLoaderRef ref) {
		// Walks every definition even after a failure. A false from initialize is logged with the
		// type label and class name, and the loop continues.
		while (defs.hasNext()) {
			InterceptorDefinition def = defs.next();
			if (!def.initialize(ref)) {
				logger.warn("{} [{}] for [{}] initialization is failed.",
						type, def.getClassName(), applicationName);
			}
		}
	}

	/* (non-Javadoc)
	 * @see bxm.app.ServiceRegistry#registerService(java.lang.String, bxm.service.Service)
	 */
	@Override
	public void registerService(String name, Service service) {
		// Services are stored under their name, and checkIfRegistered looks up the same key.
		services.put(name, service);
	}

	/* (non-Javadoc)
	 * @see bxm.app.ServiceRegistry#checkIfRegistered(java.lang.String)
	 */
	@Override
	public boolean checkIfRegistered(String name) {
		return services.containsKey(name);
	}

	@Override
	public boolean destroy() {

		// Any stage other than THROWABLE refuses destruction, returning false with nothing torn
		// down.
		if (ApplicationStage.THROWABLE != this.stage) {
			logger.warn(
					"applicationTrace current application [{}/{}] 's stage is not THROWABLE... can not be destroyable.",
					applicationName, uuid);
			return false;
		}
		logger.debug("applicationTrace application[{}/{}] is will be destroyed.",
				applicationName, this);
		// invoke Application#destroy() first.
		super.destroy();
		// Parent teardown runs first, then the prepare-destroy event, then the application context
		// is destroyed if one was ever set.
		publishPrepareDestroyEvent(new ApplicationEvent(this));
		if (this.applicationContext != null ) {
			this.applicationContext.destroyApplicationContext();
		}
		destroyedTime = System.currentTimeMillis();
		// Every registered marshaller is cleared.
		for (IBxmMarshaller marshaller : marshallers.values()) {
			marshaller.clear();
		}

		try {
			// Failures clearing the metadata cache are swallowed so that the rest of teardown
			// still runs.
			this.classLoaderRef.getResourceLoader().clearMetadataReadCache();
		} catch (Throwable th) {
		}

		try {
			// The loader is kept in dirtyLoader, taken out of the pool and marked DIRTY. A
			// NilRefException here is logged, and the reference is still released below.
			this.dirtyLoader = (ApplicationClassLoader) classLoaderRef.getClassLoader();
			classLoaderRef.getClassLoader().setPooled(false);
			classLoaderRef.getClassLoader().setStatus(ClassLoaderStatus.DIRTY);
			logger.info("Current ClassLoader [{}/{}] released from DeplpoyedApplication.",
					classLoaderRef.getClassLoader().getUUID(),
					classLoaderRef.getClassLoader());
		} catch(NilRefException ne) {
			logger.warn(ne.getMessage(), ne);
		}
		
		logger.debug("applicationTrace application classloader ref [{}/{}] will be released..",
				applicationName, this);
		// The reference is released and destroyed is set whether or not the loader could be marked
		// above.
		classLoaderRef.release();
		destroyed = true;
		
		/*
		 * Close pooled DataSources.
		 */
		Iterator<Map.Entry<String, ApplicationDataSource>> iterator = datasources.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ApplicationDataSource> ds = iterator.next();
			if (ds.getValue().getDatasource() instanceof BasicDataSource) {
				try {
					((BasicDataSource) ds.getValue().getDatasource()).close();
				} catch (Exception ignored) {
				}
			}
		}
		
		// Returns true once teardown has run, even if some steps failed silently.
		return true;
	}
}
