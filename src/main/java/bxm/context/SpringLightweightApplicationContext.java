package bxm.context;

import bxm.NilRefException;
import bxm.app.Application;
import bxm.app.ApplicationInitializerReference;
import bxm.app.DeployedResourceDefinitionScanner;
import bxm.app.GetBeanTask;
import bxm.app.LightweightApplicationContext;
import bxm.container.annotation.Bean;
import bxm.container.annotation.BxmBean;
import bxm.instance.NestedRuntimeException;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.support.AnnotationMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.service.Service;

import java.beans.Introspector;
import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * LightweightApplicationContext of one deployed application, handing every call on to a Spring
 * GenericApplicationContext. DeployedApplication loads it by name through the application's class
 * loader; that loader asks its parent first, so this class and Spring come from the framework
 * loader, while the bean classes are loaded (and woven) by the application's loader.
 * <p>
 * The context is refreshed in initializeApplicationContext without creating its singletons; they
 * are created by preInstantiate, or one by one in the background by deferredInstantiate.
 */
public class SpringLightweightApplicationContext implements LightweightApplicationContext {

	private Logger logger = LoggerFactory.getLogger(SpringLightweightApplicationContext.class);

	/**
	 * Class annotations whose value/name attributes name a bean that is not a service, in order of
	 * precedence.
	 */
	private static final String[] NAMING_ANNOTATIONS = {BxmBean.class.getName(), Bean.class.getName(),
			bxm.container.annotation.Service.class.getName(), Component.class.getName()};

	private final String applicationName;

	private final ApplicationBeanFactory beanFactory = new ApplicationBeanFactory();

	private ApplicationLocationContext context;

	private ClassLoaderRef loaderRef;

	private AbstractApplicationClassLoader classLoader;

	private Application application;

	/** Framework-wide lock held while singletons are created by preInstantiate. */
	private Object singletonLock;

	/** Framework-wide queue of deferred bean requests, shared by every application. */
	private LinkedList<GetBeanTask> beanTasks;

	/** Framework-wide lock: deferred workers create one bean at a time. */
	private Object deferredLock;

	/** The tasks this context put in beanTasks and has not taken yet. Guarded by beanTasks. */
	private final Set<GetBeanTask> ownTasks = Collections.newSetFromMap(new IdentityHashMap<GetBeanTask, Boolean>());

	/** Wakes the deferred worker out of its interval wait. */
	private final Object deferredMonitor = new Object();

	private volatile boolean deferredInterrupted;

	public SpringLightweightApplicationContext(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * parent is the framework instance's singleton lock and applicationContext the initialization
	 * lock of the current preparation (DeployedApplication.prepare). The bean candidates become bean
	 * definitions, then the optional XML configuration is loaded over them, so an XML definition
	 * of the same name wins.
	 */
	@Override
	public void initializeApplicationContext(ServletContext servletContext, String config, ClassLoaderRef loaderRef,
			Application application, Object parent, Object applicationContext, Set<MetadataReader> pre_readers) {
		this.loaderRef = loaderRef;
		this.classLoader = loaderRef.getClassLoader();
		this.application = application;
		this.singletonLock = (parent != null) ? parent : new Object();

		this.context = new ApplicationLocationContext(this.beanFactory, application.getDeployedTarget());
		this.context.setId(this.applicationName);
		this.context.setDisplayName("LightweightApplicationContext [" + this.applicationName + "]");
		this.context.setClassLoader(this.classLoader);

		Thread current = Thread.currentThread();
		ClassLoader previous = current.getContextClassLoader();
		current.setContextClassLoader(this.classLoader);
		// classpath*: lookups of the configuration search the application-local class path instead
		// of the loader's full class path.
		this.classLoader.setApplicationContextInitializing(true);
		try {
			AnnotationConfigUtils.registerAnnotationConfigProcessors(this.beanFactory);
			if (pre_readers != null) {
				registerBeanCandidates(pre_readers);
			}
			if (StringUtils.hasText(config)) {
				XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(this.beanFactory);
				reader.setEnvironment(this.context.getEnvironment());
				reader.setResourceLoader(this.context);
				reader.setEntityResolver(new ResourceEntityResolver(this.context));
				int count = reader.loadBeanDefinitions(StringUtils.tokenizeToStringArray(config,
						ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS));
				logger.info("[{}] {} bean definitions are loaded from [{}].", this.applicationName, count, config);
			}
			synchronized ((applicationContext != null) ? applicationContext : this) {
				this.context.refresh();
			}
		} catch (BeansException e) {
			throw translate(e);
		} finally {
			this.classLoader.setApplicationContextInitializing(false);
			current.setContextClassLoader(previous);
		}
		// LApplicationContext.getBean answers callers loaded by this loader from this context.
		this.classLoader.setApplicationContextRef(new WeakReference<LightweightApplicationContext>(this));
		logger.info("[{}] application context is initialized with {} bean definitions.",
				this.applicationName, this.beanFactory.getBeanDefinitionCount());
	}

	/**
	 * A service class is named by its registered service name (Application.lookupServiceInstance
	 * asks for that name); another candidate by the value/name of its bean annotation. Without
	 * one the class name is used, and the decapitalized short class name becomes an alias.
	 */
	private void registerBeanCandidates(Set<MetadataReader> readers) {
		Map<String, String> serviceNames = new HashMap<String, String>();
		for (Service service : this.application.getServices().values()) {
			if (service.getClassName() != null) {
				serviceNames.put(service.getClassName(), service.getServiceName());
			}
		}
		boolean lazyInit = this.application.isLazyInit();
		boolean lazyInitFiltering = lazyInit && this.application.isLazyInitFilteringRequired();

		for (MetadataReader reader : readers) {
			AnnotationMetadata metadata = reader.getAnnotationMetadata();
			String className = reader.getClassMetadata().getClassName();
			if (!metadata.isConcrete() || !metadata.isIndependent()) {
				logger.debug("[{}] bean candidate [{}] can not be instantiated, skipped.", this.applicationName, className);
				continue;
			}

			String beanName = serviceNames.get(className);
			for (int i = 0; beanName == null && i < NAMING_ANNOTATIONS.length; i++) {
				if (metadata.hasAnnotation(NAMING_ANNOTATIONS[i])) {
					beanName = DeployedResourceDefinitionScanner.determineManagedName(
							metadata.getAnnotationAttributes(NAMING_ANNOTATIONS[i]), null);
				}
			}
			boolean named = (beanName != null);
			if (!named) {
				beanName = className;
			}

			GenericBeanDefinition definition = new GenericBeanDefinition();
			definition.setBeanClassName(className);
			// With lazy-init rules configured, only the classes they include are lazy.
			definition.setLazyInit(lazyInit && (!lazyInitFiltering
					|| this.application.checkLazyInitRuleFilter(className, this.loaderRef.getResourceLoader())));
			if (reader.getResourceURL() != null) {
				definition.setResourceDescription(reader.getResourceURL().toExternalForm());
			}
			this.beanFactory.registerBeanDefinition(beanName, definition);

			if (!named) {
				String alias = Introspector.decapitalize(ClassUtils.getShortName(className));
				if (!this.beanFactory.containsBeanDefinition(alias) && !this.beanFactory.isAlias(alias)) {
					this.beanFactory.registerAlias(beanName, alias);
				}
			}
		}
	}

	/**
	 * The contexts of the referenced applications become the parent: a single one directly, several
	 * through a factory that asks them in the given order. Null entries are skipped.
	 */
	@Override
	public void postInitialization(LightweightApplicationContext[] parents) {
		List<SpringLightweightApplicationContext> refs = new ArrayList<SpringLightweightApplicationContext>();
		if (parents != null) {
			for (LightweightApplicationContext parent : parents) {
				if (parent instanceof SpringLightweightApplicationContext && parent != this) {
					refs.add((SpringLightweightApplicationContext) parent);
				} else if (parent != null && parent != this) {
					logger.warn("[{}] referenced context [{}] is not supported as a parent.", this.applicationName, parent);
				}
			}
		}
		if (refs.size() == 1) {
			this.context.setParent(refs.get(0).context);
		} else if (refs.size() > 1) {
			DefaultListableBeanFactory[] factories = new DefaultListableBeanFactory[refs.size()];
			for (int i = 0; i < factories.length; i++) {
				factories[i] = refs.get(i).beanFactory;
			}
			this.beanFactory.setParentBeanFactory(new ReferencedBeanFactory(factories));
		}
		if (refs.size() > 0) {
			List<String> names = new ArrayList<String>();
			for (SpringLightweightApplicationContext ref : refs) {
				names.add(ref.getApplicationName());
			}
			logger.info("[{}] application context refers to {}.", this.applicationName, names);
		}
	}

	/**
	 * Creates the non-lazy singletons now, under the framework's singleton lock. The beans named by
	 * the application initializer reference are created first.
	 */
	@Override
	public void preInstantiate() {
		Thread current = Thread.currentThread();
		ClassLoader previous = current.getContextClassLoader();
		current.setContextClassLoader(this.classLoader);
		long now = System.currentTimeMillis();
		try {
			synchronized (this.singletonLock) {
				preInitialize();
				this.beanFactory.instantiateSingletons();
			}
		} catch (BeansException e) {
			storeBeanCreationTrace(e);
			throw translate(e);
		} finally {
			current.setContextClassLoader(previous);
		}
		logger.info("[{}] singletons are instantiated. elapsedtime is [{}].", this.applicationName,
				System.currentTimeMillis() - now);
	}

	private void preInitialize() {
		ApplicationInitializerReference initializer = this.application.getApplicationInitailizerReference();
		if (initializer != null) {
			WeakReference<Application> appRef = new WeakReference<Application>(this.application);
			String[] names = initializer.getPreInitializableBeanNames(appRef);
			if (names != null) {
				for (String name : names) {
					if (this.context.containsBean(name)) {
						this.context.getBean(name);
					}
				}
			}
			initializer.preInitializeCompleted(appRef);
		}
	}

	/**
	 * Queues one task per non-lazy singleton not yet created and lets a background worker create
	 * them one at a time under beanInfoTable (the framework's deferred lock), waiting the deferred
	 * init interval between two beans. A bean asked for before its turn is simply created by the
	 * caller. Once all its tasks are done the worker completes the singleton phase; if the framework
	 * drops the queued tasks, the remaining beans are created when first asked for.
	 */
	@Override
	public void deferredInstantiate(LinkedList<GetBeanTask> beanTasks, Object beanInfoTable) {
		this.beanTasks = beanTasks;
		this.deferredLock = (beanInfoTable != null) ? beanInfoTable : new Object();
		this.deferredInterrupted = false;

		Set<String> names = new LinkedHashSet<String>();
		ApplicationInitializerReference initializer = this.application.getApplicationInitailizerReference();
		if (initializer != null) {
			String[] preNames = initializer.getPreInitializableBeanNames(new WeakReference<Application>(this.application));
			if (preNames != null) {
				for (String name : preNames) {
					if (this.context.containsBean(name)) {
						names.add(name);
					}
				}
			}
		}
		for (String name : this.beanFactory.getBeanDefinitionNames()) {
			BeanDefinition definition = this.beanFactory.getMergedBeanDefinition(name);
			if (!definition.isAbstract() && definition.isSingleton() && !definition.isLazyInit()
					&& !this.beanFactory.containsSingleton(name)) {
				names.add(name);
			}
		}
		synchronized (beanTasks) {
			for (String name : names) {
				GetBeanTask task = new GetBeanTask(this.applicationName, GetBeanTask.DEPLOYER_TASK, name, null, null);
				beanTasks.add(task);
				this.ownTasks.add(task);
			}
		}

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				runDeferredTasks();
			}
		}, "deferredInit-" + this.applicationName);
		worker.setDaemon(true);
		worker.setContextClassLoader(this.classLoader);
		worker.start();
		logger.info("[{}] {} beans are deferred for instantiation.", this.applicationName, names.size());
	}

	private void runDeferredTasks() {
		long interval = this.application.getDeferredInitInterval();
		long now = System.currentTimeMillis();
		try {
			while (!this.deferredInterrupted) {
				GetBeanTask task = null;
				boolean completed = false;
				synchronized (this.beanTasks) {
					for (Iterator<GetBeanTask> it = this.beanTasks.iterator(); it.hasNext();) {
						GetBeanTask candidate = it.next();
						if (this.ownTasks.remove(candidate)) {
							it.remove();
							task = candidate;
							break;
						}
					}
					if (task == null) {
						// Own tasks left but no longer queued were dropped by the framework instance.
						completed = this.ownTasks.isEmpty();
						this.ownTasks.clear();
					}
				}
				if (task == null) {
					if (completed) {
						synchronized (this.deferredLock) {
							if (!this.deferredInterrupted) {
								this.beanFactory.instantiateSingletons();
								logger.info("[{}] deferred instantiation is completed. elapsedtime is [{}].",
										this.applicationName, System.currentTimeMillis() - now);
							}
						}
					}
					return;
				}
				synchronized (this.deferredLock) {
					if (this.deferredInterrupted) {
						return;
					}
					try {
						this.context.getBean(task.beanName);
					} catch (BeansException e) {
						storeBeanCreationTrace(e);
						logger.warn("[{}] deferred instantiation of bean [{}] is failed.", this.applicationName, task.beanName, e);
					}
				}
				if (interval > 0) {
					synchronized (this.deferredMonitor) {
						if (!this.deferredInterrupted) {
							this.deferredMonitor.wait(interval);
						}
					}
				}
			}
		} catch (Throwable th) {
			logger.warn("[{}] deferred instantiation is stopped.", this.applicationName, th);
		}
	}

	/**
	 * Stops the deferred worker after the bean it is creating and takes this context's tasks out
	 * of the shared queue. The worker is not interrupted, so a bean being created is not disturbed.
	 */
	@Override
	public void interruptedDeferredInstantiate() {
		this.deferredInterrupted = true;
		synchronized (this.deferredMonitor) {
			this.deferredMonitor.notifyAll();
		}
		LinkedList<GetBeanTask> tasks = this.beanTasks;
		if (tasks != null) {
			synchronized (tasks) {
				tasks.removeAll(this.ownTasks);
				this.ownTasks.clear();
			}
		}
	}

	@Override
	public void destroyApplicationContext() {
		interruptedDeferredInstantiate();
		if (this.context != null) {
			this.context.close();
		}
		try {
			if (this.classLoader != null) {
				WeakReference<LightweightApplicationContext> ref = this.classLoader.getApplicationContextRef();
				if (ref != null && ref.get() == this) {
					this.classLoader.setApplicationContextRef(null);
				}
			}
		} catch (NilRefException ne) {
		}
		logger.info("[{}] application context is destroyed.", this.applicationName);
	}

	private void storeBeanCreationTrace(BeansException e) {
		// Application.storeBeanCreationTrace compares against the log level, which may be unset.
		if (e instanceof BeanCreationException && ((BeanCreationException) e).getBeanName() != null
				&& this.application.getLogLevel() != null) {
			this.application.storeBeanCreationTrace(((BeanCreationException) e).getBeanName(),
					new StringBuilder(String.valueOf(e.getMessage())));
		}
	}

	private NestedRuntimeException translate(BeansException e) {
		return new NestedRuntimeException(e.getMessage(), e);
	}

	@Override
	public String getApplicationName() {
		return this.applicationName;
	}

	@Override
	public String getId() {
		return this.context.getId();
	}

	@Override
	public String getDisplayName() {
		return this.context.getDisplayName();
	}

	@Override
	public long getStartupDate() {
		return this.context.getStartupDate();
	}

	@Override
	public void start() {
		this.context.start();
	}

	@Override
	public void stop() {
		this.context.stop();
	}

	@Override
	public void refresh() {
		try {
			this.context.refresh();
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public boolean isRunning() {
		return this.context.isRunning();
	}

	@Override
	public boolean isActive() {
		return this.context.isActive();
	}

	@Override
	public boolean containsBeanDefinition(String beanName) {
		return this.context.containsBeanDefinition(beanName);
	}

	@Override
	public int getBeanDefinitionCount() {
		return this.context.getBeanDefinitionCount();
	}

	@Override
	public String[] getBeanDefinitionNames() {
		return this.context.getBeanDefinitionNames();
	}

	@Override
	public String[] getBeanNamesForType(Class<?> type) {
		return this.context.getBeanNamesForType(type);
	}

	@Override
	public String[] getBeanNamesForType(Class<?> type, boolean includeNonSingletons, boolean allowEagerInit) {
		return this.context.getBeanNamesForType(type, includeNonSingletons, allowEagerInit);
	}

	@Override
	public <T> Map<String, T> getBeansOfType(Class<T> type) throws NestedRuntimeException {
		try {
			return this.context.getBeansOfType(type);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public <T> Map<String, T> getBeansOfType(Class<T> type, boolean includeNonSingletons, boolean allowEagerInit)
			throws NestedRuntimeException {
		try {
			return this.context.getBeansOfType(type, includeNonSingletons, allowEagerInit);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType)
			throws NestedRuntimeException {
		try {
			return this.context.getBeansWithAnnotation(annotationType);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public <A extends Annotation> A findAnnotationOnBean(String beanName, Class<A> annotationType) {
		try {
			return this.context.findAnnotationOnBean(beanName, annotationType);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public Object getBean(String name) throws NestedRuntimeException {
		try {
			return this.context.getBean(name);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getBeanFromContext(String name) throws NestedRuntimeException {
		return (T) getBean(name);
	}

	@Override
	public <T> T getBean(String name, Class<T> requiredType) throws NestedRuntimeException {
		try {
			return this.context.getBean(name, requiredType);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public <T> T getBean(Class<T> requiredType) throws NestedRuntimeException {
		try {
			return this.context.getBean(requiredType);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public <T> T getBeanFromContext(Class<T> requiredType) throws NestedRuntimeException {
		return getBean(requiredType);
	}

	@Override
	public Object getBean(String name, Object... args) throws NestedRuntimeException {
		try {
			return this.context.getBean(name, args);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public boolean containsBean(String name) {
		return this.context.containsBean(name);
	}

	@Override
	public boolean isFactoryBean(String name) throws NestedRuntimeException {
		try {
			return this.beanFactory.isFactoryBean(name);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public boolean isSingleton(String name) throws NestedRuntimeException {
		try {
			return this.context.isSingleton(name);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public boolean isPrototype(String name) throws NestedRuntimeException {
		try {
			return this.context.isPrototype(name);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public boolean isTypeMatch(String name, Class<?> typeToMatch) throws NestedRuntimeException {
		try {
			return this.context.isTypeMatch(name, typeToMatch);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public Class<?> getType(String name) throws NestedRuntimeException {
		try {
			return this.context.getType(name);
		} catch (BeansException e) {
			throw translate(e);
		}
	}

	@Override
	public String[] getAliases(String name) {
		return this.context.getAliases(name);
	}

	@Override
	public ClassLoaderRef getClassLoaderRef() {
		return this.loaderRef;
	}

	/**
	 * Bean factory whose singletons are not created by the context refresh, only once
	 * instantiateSingletons has been called.
	 */
	private static class ApplicationBeanFactory extends DefaultListableBeanFactory {

		private volatile boolean instantiable;

		@Override
		public void preInstantiateSingletons() throws BeansException {
			if (this.instantiable) {
				super.preInstantiateSingletons();
			}
		}

		void instantiateSingletons() {
			this.instantiable = true;
			super.preInstantiateSingletons();
		}
	}

	/**
	 * Resolves a location without prefix against the deployed application (a directory or a .par
	 * archive) first, where META-INF/bxm-application.xml lives, then against the class path.
	 */
	private static class ApplicationLocationContext extends GenericApplicationContext {

		private final File location;

		ApplicationLocationContext(DefaultListableBeanFactory beanFactory, File location) {
			super(beanFactory);
			this.location = location;
		}

		@Override
		protected Resource getResourceByPath(String path) {
			if (this.location != null) {
				String relative = StringUtils.trimLeadingCharacter(path, '/');
				if (this.location.isDirectory()) {
					File file = new File(this.location, relative);
					if (file.exists()) {
						return new FileSystemResource(file);
					}
				} else if (this.location.isFile()) {
					try {
						Resource entry = new UrlResource("jar:" + this.location.toURI().toURL().toExternalForm() + "!/" + relative);
						if (entry.exists()) {
							return entry;
						}
					} catch (MalformedURLException e) {
					}
				}
			}
			return super.getResourceByPath(path);
		}
	}

	/**
	 * Parent of a context that refers to several applications: each request goes to the first
	 * referenced bean factory that knows the bean name or type.
	 */
	private static class ReferencedBeanFactory implements BeanFactory {

		private final DefaultListableBeanFactory[] factories;

		ReferencedBeanFactory(DefaultListableBeanFactory[] factories) {
			this.factories = factories;
		}

		private BeanFactory findFactory(String name) {
			for (DefaultListableBeanFactory factory : this.factories) {
				if (factory.containsBean(name)) {
					return factory;
				}
			}
			return null;
		}

		private BeanFactory getFactory(String name) {
			BeanFactory factory = findFactory(name);
			if (factory == null) {
				throw new NoSuchBeanDefinitionException(name);
			}
			return factory;
		}

		private BeanFactory findFactory(ResolvableType type) {
			for (DefaultListableBeanFactory factory : this.factories) {
				if (BeanFactoryUtils.beanNamesForTypeIncludingAncestors(factory, type).length > 0) {
					return factory;
				}
			}
			return null;
		}

		private BeanFactory getFactory(Class<?> type) {
			BeanFactory factory = findFactory(ResolvableType.forRawClass(type));
			if (factory == null) {
				throw new NoSuchBeanDefinitionException(type);
			}
			return factory;
		}

		@Override
		public Object getBean(String name) throws BeansException {
			return getFactory(name).getBean(name);
		}

		@Override
		public <T> T getBean(String name, Class<T> requiredType) throws BeansException {
			return getFactory(name).getBean(name, requiredType);
		}

		@Override
		public Object getBean(String name, Object... args) throws BeansException {
			return getFactory(name).getBean(name, args);
		}

		@Override
		public <T> T getBean(Class<T> requiredType) throws BeansException {
			return getFactory(requiredType).getBean(requiredType);
		}

		@Override
		public <T> T getBean(Class<T> requiredType, Object... args) throws BeansException {
			return getFactory(requiredType).getBean(requiredType, args);
		}

		@Override
		public <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType) {
			return getBeanProvider(ResolvableType.forRawClass(requiredType));
		}

		@Override
		public <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType) {
			BeanFactory factory = findFactory(requiredType);
			return ((factory != null) ? factory : this.factories[0]).getBeanProvider(requiredType);
		}

		@Override
		public boolean containsBean(String name) {
			return findFactory(name) != null;
		}

		@Override
		public boolean isSingleton(String name) throws NoSuchBeanDefinitionException {
			return getFactory(name).isSingleton(name);
		}

		@Override
		public boolean isPrototype(String name) throws NoSuchBeanDefinitionException {
			return getFactory(name).isPrototype(name);
		}

		@Override
		public boolean isTypeMatch(String name, ResolvableType typeToMatch) throws NoSuchBeanDefinitionException {
			return getFactory(name).isTypeMatch(name, typeToMatch);
		}

		@Override
		public boolean isTypeMatch(String name, Class<?> typeToMatch) throws NoSuchBeanDefinitionException {
			return getFactory(name).isTypeMatch(name, typeToMatch);
		}

		@Override
		public Class<?> getType(String name) throws NoSuchBeanDefinitionException {
			return getFactory(name).getType(name);
		}

		@Override
		public Class<?> getType(String name, boolean allowFactoryBeanInit) throws NoSuchBeanDefinitionException {
			return getFactory(name).getType(name, allowFactoryBeanInit);
		}

		@Override
		public String[] getAliases(String name) {
			BeanFactory factory = findFactory(name);
			return (factory != null) ? factory.getAliases(name) : new String[0];
		}
	}
}
