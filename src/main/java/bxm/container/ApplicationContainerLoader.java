/*
 * Creates, finds, tracks and destroys application containers per thread context class loader. A
 * loader either owns a container (currentContexts) or is only weakly associated
 * (currentContextRefs) with one another loader owns, found by instance name. Owned containers come
 * from a schema-validated configuration, either through the servlet path, which reuses an existing
 * container of the same name, or the static stand-alone path, which always builds a new one.
 * Releasing drops every association to a container's name before destroying it, and a JVM shutdown
 * hook runs registered hooks and then destroys every owned container.
 */
package bxm.container;

import bxm.Configurable;
import bxm.common.instance.config.BxmInstance;
import bxm.common.util.StringUtils;
import bxm.inf.jms.JmsMessageListener;
import bxm.inf.jms.MessageListenerServiceEndpoint;
import bxm.instance.FrameworkInstance;
import bxm.instance.config.FrameworkInstanceConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.impl.EsLogFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Application Container Loader.
 */
public class ApplicationContainerLoader {
	static {
		// Set during class initialization, ahead of the static fields and shutdown setup below, so
		// later commons-logging factory lookups that read this system property pick up
		// EsLogFactoryImpl.
		System.setProperty("org.apache.commons.logging.LogFactory",
				EsLogFactoryImpl.class.getName());
	}

	/** container for batch */
	public static String CONTAINER_FOR_BATCH = "batch.container";

	public static String CONTAINER_FOR_BATCH_ONLINE = "batch.container.online";

	/** batch job identifier */
	public static String BATCH_JOB_IDENTIFIER = "batch.job.identifier";

	/** use forced data source tm for batch */
	public static String USE_FORCED_DATASOURCETM = "use.forced.datasourceTm";

	/** preferential jobs path */
	public static String PREFERENTIAL_JOBS_PATH = "preferential.jobpath";

	/** Logger */
	private static Logger logger = LoggerFactory
			.getLogger(ApplicationContainerLoader.class);

	/**
	 * Containers owned by a loader, keyed by a wrapper of that loader; put replaces by key, so a
	 * loader owns at most one, and only owned containers are destroyed by release or shutdown.
	 */
	private static final Map<ContextClassLoaderWeakReference, ApplicationContainer> currentContexts = new HashMap<ContextClassLoaderWeakReference, ApplicationContainer>();

	/**
	 * The value is weak, so an association alone does not keep a container reachable, and get()
	 * returns null once it has been collected.
	 */
	private static final Map<ContextClassLoaderWeakReference, WeakReference<ApplicationContainer>> currentContextRefs = new HashMap<ContextClassLoaderWeakReference, WeakReference<ApplicationContainer>>();

	/**
	 * Guards both maps in the lookup, create, get and release methods.
	 */
	private static final Object monitor = new Object();

	/**
	 * Shutdown tasks in run order; the destroy-all task is added at class load, and hooks
	 * registered later go in front of it.
	 */
	private static LinkedList<Runnable> shutdownHooks = new LinkedList<Runnable>();

	static {
		shutdownHooks.add(new Runnable() {

			@Override
			public void run() {
				logger
						.debug("shutdown hooking... all active ApplicationContainer will be destroyed");
				// Keys are copied first because finalDestroyApplicationContainer removes entries
				// while the loop runs; a failure on one container is logged and the rest are still
				// destroyed.
				ContextClassLoaderWeakReference[] refs = currentContexts
						.keySet()
						.toArray(
								new ContextClassLoaderWeakReference[currentContexts
										.size()]);
				for (ContextClassLoaderWeakReference ref : refs) {
					try {
						finalDestroyApplicationContainer(ref);
					} catch (Throwable th) {
						logger.error(th.getMessage(), th);
					}
				}
			}

		});

		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				Runnable[] hooks;
				// The list is copied under its lock, so later registrations do not change this
				// pass; hooks run in order on the shutdown thread, and one that throws ends the
				// loop before the hooks after it, including the destroy-all task.
				synchronized (shutdownHooks) {
					hooks = shutdownHooks.toArray(new Runnable[shutdownHooks
							.size()]);
				}
				for (Runnable hook : hooks) {
					hook.run();
				}
			}

		});
	}

	public static void registerBeforeShutdownHook(Runnable runnable) {
		logger.debug("register before shutdown hook [{}].", runnable);
		synchronized (shutdownHooks) {
			// addFirst makes hooks run newest first, all ahead of the destroy-all task.
			shutdownHooks.addFirst(runnable);
		}
	}

	public static void unregisterBeforeShutdownHook(Runnable runnable) {
		logger.debug("unregister before shutdown hook [{}].", runnable);
		synchronized (shutdownHooks) {
			// Removes the first equal entry; unregistering an unknown runnable has no effect.
			shutdownHooks.remove(runnable);
		}
	}

	/**
	 * Deploy directory passed to FrameworkInstanceConfigurationManager when the servlet path
	 * configures a new instance.
	 */
	private String deployRoot;

	/**
	 * Default Constructor
	 */
	public ApplicationContainerLoader() {
		this(null);
	}

	public ApplicationContainerLoader(String deployRoot) {
		if (!StringUtils.hasText(deployRoot)) {
			// Without text, the path is built from "_deploy_home_" plus millis and nanos with no
			// separator, under the working directory: millis 1700 and nanos 42 give
			// "_deploy_home_170042". Only the path is computed; nothing is created here.
			this.deployRoot = new File(new File("."), "_deploy_home_"
					+ System.currentTimeMillis() + System.nanoTime())
					.getAbsolutePath();
		} else {
			this.deployRoot = deployRoot;
		}
	}

	/**
	 * Finds a container by instance name but never creates one. An owned container is returned
	 * only if its name matches, otherwise IllegalStateException. Failing that, the first owned
	 * container of another loader with that name is weakly associated with this loader, and no
	 * match throws IllegalStateException.
	 */
	public ApplicationContainer lookupApplicationContainer(String name) {
		ClassLoader currentLoader = Thread.currentThread()
				.getContextClassLoader();
		ContextClassLoaderWeakReference currentRef = new ContextClassLoaderWeakReference(
				currentLoader);
		ApplicationContainer cached;
		synchronized (monitor) {
			cached = currentContexts.get(currentRef);
			if (cached != null) {
				// Every container this class stores is a FrameworkInstanceApplicationContainer, so
				// this cast holds for its own entries.
				if (((FrameworkInstanceApplicationContainer) cached)
						.getFrameworkInstance().getName().equals(name)) {
					return cached;
				}
				logger
						.warn(
								"created ApplicationContainer's name in current context is [{}].",
								((FrameworkInstanceApplicationContainer) cached)
										.getFrameworkInstance().getName());
				throw new IllegalStateException(
						"created ApplicationContainer's name in current context is "
								+ ((FrameworkInstanceApplicationContainer) cached)
										.getFrameworkInstance().getName());
			}
			for (Iterator<Map.Entry<ContextClassLoaderWeakReference, ApplicationContainer>> iterator = currentContexts
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<ContextClassLoaderWeakReference, ApplicationContainer> entry = iterator
						.next();
				FrameworkInstanceApplicationContainer managedContainer = (FrameworkInstanceApplicationContainer) entry
						.getValue();
				if (managedContainer.getFrameworkInstance().getName().equals(
						name)) {
					// put replaces any earlier association, so a loader is associated with at most
					// one container.
					currentContextRefs.put(currentRef,
							new WeakReference<ApplicationContainer>(
									managedContainer));
					return managedContainer;
				}
			}
			logger
					.error("can not find associate with created ApplicationContainer. check name argument.");
			throw new IllegalStateException(
					"can not find associate with created ApplicationContainer. check name argument.");
		}
	}

	/**
	 * Parses the configuration before taking the monitor, and any parse failure becomes
	 * IllegalArgumentException. It then returns the owned container if its name matches, throws
	 * IllegalStateException on a name mismatch, or weakly associates another loader's container of
	 * that name. Only when none matches is a new instance configured, wired and registered as
	 * owned.
	 */
	public ApplicationContainer lookupApplicationContainer(
			ServletContext servletContext, URL configLocation) {

		ClassLoader currentLoader = Thread.currentThread()
				.getContextClassLoader();
		ContextClassLoaderWeakReference currentRef = new ContextClassLoaderWeakReference(
				currentLoader);

		BxmInstance conf;
		try {
			conf = createConfigurationBindingObject(configLocation);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalArgumentException(
					"Invalid configuration for Framework instance");
		}

		synchronized (monitor) {
			FrameworkInstanceApplicationContainer container = (FrameworkInstanceApplicationContainer) currentContexts
					.get(currentRef);
			if (container != null) {
				if (container.getFrameworkInstance().getName().equals(
						conf.getName())) {
					return container;
				}
				logger
						.warn(
								"created ApplicationContainer's name in current context is [{}].",
								container.getFrameworkInstance().getName());
				throw new IllegalStateException(
						"created ApplicationContainer's name in current context is "
								+ container.getFrameworkInstance().getName());
			}
			for (Iterator<Map.Entry<ContextClassLoaderWeakReference, ApplicationContainer>> iterator = currentContexts
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<ContextClassLoaderWeakReference, ApplicationContainer> entry = iterator
						.next();
				FrameworkInstanceApplicationContainer managedContainer = (FrameworkInstanceApplicationContainer) entry
						.getValue();
				if (managedContainer.getFrameworkInstance().getName().equals(
						conf.getName())) {
					currentContextRefs.put(currentRef,
							new WeakReference<ApplicationContainer>(
									managedContainer));
					logger
							.info("ApplicationContainer request associated with [{}].",
									entry.getKey());
					return managedContainer;
				}
			}
			// Configuration and listener startup run while holding the monitor, so a concurrent
			// call for the same name waits and then finds this container instead of building a
			// second one.
			FrameworkInstance instance = FrameworkInstanceConfigurationManager
					.configure(servletContext, conf, this.deployRoot, true);

			container = new FrameworkInstanceApplicationContainer(instance);
			// Each JMS listener with an endpoint gets the container before start runs; one with a
			// null endpoint is neither wired nor started. A failed start destroys the container
			// and rethrows, so nothing is registered.
			if (instance.getMessageService() != null) {
				List<JmsMessageListener> jmsListeners = instance
						.getMessageService().getJmsMessageListeners();
				if (jmsListeners != null && jmsListeners.size() > 0) {
					for (Iterator<JmsMessageListener> iterator = jmsListeners
							.iterator(); iterator.hasNext();) {
						JmsMessageListener jmsListener = iterator
								.next();
						if (jmsListener.getServiceEndpoint() != null) {
							jmsListener.getServiceEndpoint()
									.setApplicationContainer(container);
							try {
								jmsListener.start();
							} catch (RuntimeException | Error e) {
								container.destroy();
								throw e;
							}
						}
					}
				}
				// These endpoints only receive the container; none is started here.
				List<MessageListenerServiceEndpoint> endpoints = instance
						.getMessageService()
						.getMessageListenerServiceEndpoints();
				if (endpoints != null && endpoints.size() > 0) {
					for (Iterator<MessageListenerServiceEndpoint> iterator = endpoints
							.iterator(); iterator.hasNext();) {
						MessageListenerServiceEndpoint endpoint = iterator
								.next();
						endpoint.setApplicationContainer(container);
					}
				}
			}
			// Registered only after every start succeeded, so a failure leaves no entry for this
			// loader.
			currentContexts.put(currentRef, container);
			logger.info("ApplicationContainer with resource [{}] is created.",
					configLocation);
			return container;
		}
	}

	public static ApplicationContainer createStandAloneApplicationContainer(
			URL configLocation, URL appHome) throws IllegalStateException {

		return createStandAloneApplicationContainer(configLocation, appHome,
				null);

	}

	/**
	 * Always builds a new container. The root is the "deploy-home" property, or else
	 * java.io.tmpdir, with a separator appended and the directory created if absent. The folder
	 * name adds the identifier (empty if blank), millis, "_" and nanos: "job", 1700 and 42 give
	 * "_deploy_home_job1700_42".
	 */
	public static ApplicationContainer createStandAloneApplicationContainer(
			URL configLocation, URL appHome, String identifier)
			throws IllegalStateException {
		ClassLoader currentLoader = Thread.currentThread()
				.getContextClassLoader();
		ContextClassLoaderWeakReference currentRef = new ContextClassLoaderWeakReference(
				currentLoader);

		String runtimedir = System.getProperty("deploy-home");
		if (!StringUtils.hasText(runtimedir)) {
			runtimedir = System.getProperty("java.io.tmpdir");
		}
		if (!runtimedir.endsWith("/") && !runtimedir.endsWith("\\")) {
			runtimedir += System.getProperty("file.separator");
		}
		File runtimeRoot = new File(StringUtils.hasText(runtimedir) ? runtimedir
				: ".");
		if (!runtimeRoot.exists()) {
			runtimeRoot.mkdirs();
		}
		String deployRoot = new File(runtimeRoot, "_deploy_home_"
				+ (StringUtils.hasText(identifier) ? identifier : "")
				+ System.currentTimeMillis() + "_" + System.nanoTime())
				.getAbsolutePath();
		String appRoot = null;

		BxmInstance conf;
		try {
			conf = createConfigurationBindingObject(configLocation);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalArgumentException(
					"Invalid configuration for Framework Instance");
		}

		// A null appHome keeps the configured application home; an invalid URI becomes
		// IllegalArgumentException.
		try {
			if (appHome != null) {
				appRoot = new File(appHome.toURI()).getAbsolutePath();
			}
		} catch (URISyntaxException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalArgumentException(
					"Invalid appHome for Framework Instance");
		}

		// basic configuration - Application Loading mode is force set as
		// tepid(local).
		conf.getEnvironment().getLoader().setAutodeploy(false);
		conf.getEnvironment().getLoader().setMode("tepid");
		if (appRoot != null) {
			conf.getEnvironment().getLoader().setApplicationHome(appRoot);
		}

		// Unlike the servlet path, configuration and candidate deployment run outside the monitor,
		// before any registration.
		FrameworkInstance instance = FrameworkInstanceConfigurationManager
				.configure(null, conf, deployRoot, true, true);
		instance.deployApplicationCandidates();

		ApplicationContainer container = new FrameworkInstanceApplicationContainer(
				instance);
		// Wiring mirrors the servlet path: the endpoint is set before start, and a failed start
		// destroys the container and rethrows before registration.
		if (instance.getMessageService() != null) {
			List<JmsMessageListener> jmsListeners = instance
					.getMessageService().getJmsMessageListeners();
			if (jmsListeners != null && jmsListeners.size() > 0) {
				for (Iterator<JmsMessageListener> iterator = jmsListeners
						.iterator(); iterator.hasNext();) {
					JmsMessageListener jmsListener = iterator
							.next();
					if (jmsListener.getServiceEndpoint() != null) {
						jmsListener.getServiceEndpoint().setApplicationContainer(
								container);
						try {
							jmsListener.start();
						} catch (RuntimeException | Error e) {
							((FrameworkInstanceApplicationContainer) container).destroy();
							throw e;
						}
					}
				}
			}
			List<MessageListenerServiceEndpoint> endpoints = instance
					.getMessageService().getMessageListenerServiceEndpoints();
			if (endpoints != null && endpoints.size() > 0) {
				for (Iterator<MessageListenerServiceEndpoint> iterator = endpoints
						.iterator(); iterator.hasNext();) {
					MessageListenerServiceEndpoint endpoint = iterator.next();
					endpoint.setApplicationContainer(container);
				}
			}
		}

		// A container this loader already owns is destroyed, along with every association to its
		// name, so repeated calls replace rather than accumulate.
		synchronized (monitor) {
			if (currentContexts.containsKey(currentRef)) {
				// remove if already registered.
				finalDestroyApplicationContainer(currentRef);
			}
			currentContexts.put(currentRef, container);
		}
		logger.info("ApplicationContainer with resource [{}] is created.",
				configLocation);
		return container;
	}

	/**
	 * An owned container wins, then a weak association; no entry, or a collected referent, gives
	 * IllegalStateException.
	 */
	public static ApplicationContainer getCurrentApplicationContainer()
			throws IllegalStateException {
		ClassLoader currentLoader = Thread.currentThread()
				.getContextClassLoader();
		ContextClassLoaderWeakReference currentRef = new ContextClassLoaderWeakReference(
				currentLoader);

		ApplicationContainer container;
		WeakReference<ApplicationContainer> refContainer = null;
		synchronized (monitor) {
			container = currentContexts.get(currentRef);
			if (container == null
					&& (refContainer = currentContextRefs.get(currentRef)) != null) {
				container = refContainer.get();
			}
		}
		if (container != null) {
			return container;
		} else {
			throw new IllegalStateException(
					"application container is not created or already destroyed.");
		}
	}

	/**
	 * Parses only to read the name; a parse failure becomes IllegalArgumentException and nothing
	 * is released.
	 */
	public void releaseApplicationContainer(URL configLocation) {

		BxmInstance conf;
		try {
			conf = createConfigurationBindingObject(configLocation);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalArgumentException(
					"Invalid configuration for Framework instance");
		}

		releaseApplicationContainer(conf.getName());
	}

	/**
	 * Acts for the calling loader only. An association is dropped if its container has this name,
	 * and an owned container with this name is removed, cut from every association to that name
	 * and destroyed. A different name in either map throws IllegalArgumentException, and a loader
	 * with neither entry returns without effect.
	 */
	public void releaseApplicationContainer(String name) {
		ClassLoader currentLoader = Thread.currentThread()
				.getContextClassLoader();
		ContextClassLoaderWeakReference currentRef = new ContextClassLoaderWeakReference(
				currentLoader);
		synchronized (monitor) {
			FrameworkInstanceApplicationContainer container;
			if (currentContextRefs.containsKey(currentRef)) {
				container = (FrameworkInstanceApplicationContainer) currentContextRefs
						.get(currentRef).get();
				if (!container.getFrameworkInstance().getName().equals(name)) {
					logger
							.warn(
									"created ApplicationContainer's name in current context is [{}].",
									container.getFrameworkInstance().getName());
					throw new IllegalArgumentException(
							"created ApplicationContainer's name in current context is "
									+ container.getFrameworkInstance()
											.getName());

				}
				currentContextRefs.remove(currentRef);
			}
			if (currentContexts.containsKey(currentRef)) {
				container = (FrameworkInstanceApplicationContainer) currentContexts
						.get(currentRef);
				if (!container.getFrameworkInstance().getName().equals(name)) {
					logger
							.warn(
									"created ApplicationContainer's name in current context is [{}].",
									container.getFrameworkInstance().getName());
					throw new IllegalArgumentException(
							"created ApplicationContainer's name in current context is "
									+ container.getFrameworkInstance()
											.getName());

				}
				container = (FrameworkInstanceApplicationContainer) currentContexts
						.remove(currentRef);
				logger.info("ApplicationContainer with [{}] is removed.",
						currentRef);
				// Keys are copied because entries are removed inside the loop; associations whose
				// referent is already collected stay in the map.
				ContextClassLoaderWeakReference[] refs = currentContextRefs
						.keySet()
						.toArray(
								new ContextClassLoaderWeakReference[currentContextRefs
										.size()]);
				for (ContextClassLoaderWeakReference ref : refs) {
					WeakReference<ApplicationContainer> containerRef = null;
					FrameworkInstanceApplicationContainer referent = null;
					if ((containerRef = currentContextRefs.get(ref)) != null
							&& (referent = (FrameworkInstanceApplicationContainer) containerRef
									.get()) != null
							&& referent.getFrameworkInstance().getName()
									.equals(
											container.getFrameworkInstance()
													.getName())) {
						currentContextRefs.remove(ref);
						logger.info(
								"ApplicationContainer association from [{}] released.",
								ref);
					}
				}
				// Destroyed inside the monitor, once no map points to it.
				container.destroy();
			}
		}
	}

	/**
	 * Called from the shutdown hook and when a stand-alone container replaces an owned one. A
	 * loader with no owned container just logs a warning.
	 */
	private static void finalDestroyApplicationContainer(
			ContextClassLoaderWeakReference targetRef) {
		// Takes no lock of its own; the stand-alone path calls it while holding the monitor.
		FrameworkInstanceApplicationContainer container = (FrameworkInstanceApplicationContainer) currentContexts
				.remove(targetRef);
		logger.debug("finded application container [{}].", container);
		if (container != null) {

			// Name-based clean-up: every association pointing at a container with this name is
			// removed, whichever loader holds it.
			ContextClassLoaderWeakReference[] refs = currentContextRefs.keySet()
					.toArray(
							new ContextClassLoaderWeakReference[currentContextRefs
									.size()]);
			for (ContextClassLoaderWeakReference ref : refs) {
				WeakReference<ApplicationContainer> containerRef = null;
				FrameworkInstanceApplicationContainer referent = null;
				if ((containerRef = currentContextRefs.get(ref)) != null
						&& (referent = (FrameworkInstanceApplicationContainer) containerRef
								.get()) != null
						&& referent.getFrameworkInstance().getName().equals(
								container.getFrameworkInstance().getName())) {
					currentContextRefs.remove(ref);
					logger.info(
							"ApplicationContainer association from [{}] released.",
							ref);
				}
			}
			container.destroy();
		} else {
			logger
					.warn("can not find created ApplicationContainer for current running environment.");
		}
	}

	/**
	 * Binds the configuration to a BxmInstance, validated against an XSD found through this
	 * class's loader and read through a StAX reader. I/O and stream errors are wrapped in
	 * JAXBException, so callers see only JAXBException and SAXException.
	 */
	public static BxmInstance createConfigurationBindingObject(
			URL configurationURL) throws JAXBException, SAXException {
		BxmInstance conf = null;
		JAXBContext jaxbContext = JAXBContext
				.newInstance(Configurable.INSTANCE_JAXB_CONTEXT_CLASS);
		SchemaFactory sfac = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");
		URL schemaURL = ApplicationContainerLoader.class.getClassLoader()
				.getResource(
						"bxm/common/instance/config/bxm-instance-1.0.xsd");
		Schema schema = sfac.newSchema(schemaURL);
		javax.xml.bind.Unmarshaller unmarshaller = jaxbContext
				.createUnmarshaller();
		// With a schema set, a document that fails validation makes unmarshal throw a
		// JAXBException instead of returning a bound object.
		unmarshaller.setSchema(schema);
		// the configuration is read without DTDs and external entities
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(
				XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// try-with-resources closes the stream whether binding succeeds or fails; the URL's
		// external form serves as the reader's system id.
		try (InputStream in = configurationURL.openStream()) {
			conf = (BxmInstance) unmarshaller.unmarshal(inputFactory
					.createXMLStreamReader(configurationURL.toExternalForm(),
							in));
		} catch (IOException e) {
			throw new JAXBException(e);
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
		return conf;
	}

}
