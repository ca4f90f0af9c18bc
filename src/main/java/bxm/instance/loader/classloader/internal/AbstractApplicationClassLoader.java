package bxm.instance.loader.classloader.internal;

import bxm.app.LightweightApplicationContext;
import bxm.common.util.ResourceUtils;
import bxm.instance.instrument.Instrument;
import bxm.instance.instrument.InstrumentTargetFilter;
import bxm.instance.instrument.InstrumentableTypeFilter;
import bxm.instance.loader.ClassLoaderDelegate;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.loader.classloader.ClassLoaderStatus;
import bxm.instance.loader.classloader.InteractiveClassLoader;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderEvent;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderListener;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloading.instrument.ClassResourceReader;
import bxm.instance.loader.classloading.instrument.WeavingTransformer;
import bxm.instance.loader.resource.ApplicationResourceLoader;
import bxm.instance.loader.resource.ClassSource;
import bxm.instance.loader.resource.ResourceLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the application class loaders: keeps the loader state (pool status, stage, shared
 * loaders, snapshot directory), defines classes from the finder's class sources through the
 * weaving transformers and decides the delegation to the parent.
 */
public abstract class AbstractApplicationClassLoader extends ClassLoader implements InteractiveClassLoader {

	private Logger logger = LoggerFactory.getLogger(AbstractApplicationClassLoader.class);

	protected String applicationName;

	protected ApplicationClassFinder finder;

	/**
	 * The manager's lock; class loading and the shared loader state are guarded by it.
	 */
	protected final Object loaderLock;

	protected boolean shared;

	protected String uuid;

	protected long createdTime;

	/**
	 * While true, getResources searches the application-local class path instead of this
	 * loader's full class path; the shared loaders and the parent are still searched.
	 */
	protected volatile boolean applicationContextInitializing;

	/** Names of the applications this application references. */
	protected final Set<String> referenceTos = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** Names of the applications that added this loader as a shared loader. */
	protected final Set<String> referencedApps = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** Names of the shared applications a class was actually loaded from. */
	protected final Set<String> dependents = Collections.synchronizedSet(new LinkedHashSet<String>());

	protected final Map<String, ClassLoaderRef> sharedLoaderRefs = new ConcurrentHashMap<String, ClassLoaderRef>();

	protected final Map<ApplicationClassLoader, String> sharedLoaders = new ConcurrentHashMap<ApplicationClassLoader, String>();

	private final File deleteTo;

	private boolean deleteOnDestroy = false;

	private volatile boolean pooled = false;

	private volatile ClassLoaderStatus status = ClassLoaderStatus.UNMANAGED;

	private volatile ApplicationStage stage = ApplicationStage.NOTHING;

	private volatile boolean destroyed = false;

	private long destroyedTime;

	private Instrument instrument;

	private InstrumentTargetFilter managedResourceFilter;

	private final InstrumentableTypeFilter instrumentableTypeFilter;

	private final ApplicationResourceLoader resourceLoader;

	private int instrumentableMetadataCachesize;

	private int classTransformerMetadataCachesize;

	private ClassLoaderDelegate classLoaderDelegate;

	private final List<ApplicationClassLoaderListener> listeners = new CopyOnWriteArrayList<ApplicationClassLoaderListener>();

	/** Names whose transformers are being looked up; guarded by loaderLock. */
	private final Set<String> checkingInstrumentables = new HashSet<String>();

	/** Names of the classes defined by this loader, for dumps. */
	private final Set<String> definedClassNames = Collections.synchronizedSet(new LinkedHashSet<String>());

	private volatile WeakReference<LightweightApplicationContext> applicationContextRef;

	protected AbstractApplicationClassLoader(ApplicationClassFinder finder, File deleteTo, ClassLoader parent, Object loaderLock) {
		super(parent);
		this.finder = finder;
		this.deleteTo = deleteTo;
		this.loaderLock = (loaderLock != null) ? loaderLock : new Object();
		this.instrumentableTypeFilter = new InstrumentableTypeFilter(this);
		this.resourceLoader = new ApplicationResourceLoader(this);
	}

	public abstract String getApplicationName();

	/**
	 * True when this is the loader of the named application.
	 */
	protected abstract boolean isAppliedApplication(String applicationName);

	/**
	 * Loads a class from this loader's own class path only.
	 */
	protected abstract Class<?> loadLocalClass(String name) throws ClassNotFoundException;

	/**
	 * Finds the class for this application (own class path, then shared loaders) and defines it
	 * through the transformer, which may be null.
	 */
	protected abstract Class<?> findAndDefineClass(String name, WeavingTransformer transformer) throws ClassNotFoundException;

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return loadClass(name, resolve, null, true);
	}

	/**
	 * Loads the class, defining it through the given transformer when this loader defines it. A
	 * null transformer loads the class unchanged.
	 */
	public Class<?> loadClass(String name, boolean resolve, WeavingTransformer transformer) throws ClassNotFoundException {
		return loadClass(name, resolve, transformer, false);
	}

	/**
	 * With checkTransformers the transformers are looked up for a class this loader defines.
	 */
	private Class<?> loadClass(String name, boolean resolve, WeavingTransformer transformer, boolean checkTransformers) throws ClassNotFoundException {
		synchronized (loaderLock) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {
				if (isPlatformClass(name) || isParentFirst(name)) {
					try {
						clazz = getParent().loadClass(name);
					} catch (ClassNotFoundException e) {
						clazz = findAndDefineClass(name, checkTransformers ? weavingTransformerFor(name) : transformer);
					}
				} else {
					try {
						clazz = findAndDefineClass(name, checkTransformers ? weavingTransformerFor(name) : transformer);
					} catch (ClassNotFoundException e) {
						clazz = getParent().loadClass(name);
					}
				}
			}
			if (resolve) {
				resolveClass(clazz);
			}
			return clazz;
		}
	}

	/**
	 * A weaving transformer over the transformers that apply to the class, null when none does.
	 */
	private WeavingTransformer weavingTransformerFor(String name) {
		// Reading the metadata may load annotation types; a class needed again while its own
		// transformers are looked up (e.g. a self-annotated annotation) loads unchanged.
		if (!checkingInstrumentables.add(name)) {
			return null;
		}
		List<ClassFileTransformer> transformers = null;
		try {
			transformers = checkIfInstrumentable(name);
		} finally {
			checkingInstrumentables.remove(name);
		}
		if (transformers == null || transformers.size() == 0) {
			return null;
		}
		WeavingTransformer weavingTransformer = new WeavingTransformer(this);
		for (ClassFileTransformer transformer : transformers) {
			weavingTransformer.addTransformer(transformer);
		}
		return weavingTransformer;
	}

	private boolean isPlatformClass(String name) {
		return name.startsWith("java.");
	}

	/**
	 * Without a delegate the parent is asked first, as usual.
	 */
	private boolean isParentFirst(String name) {
		ClassLoaderDelegate delegate = this.classLoaderDelegate;
		return (delegate == null) || delegate.isParentFirst(name);
	}

	/**
	 * Reads the bytes of the source, runs them through the transformer when given and defines
	 * the class with the source's code source. The source is closed afterwards.
	 */
	protected Class<?> defineClassSource(String name, ClassSource src, WeavingTransformer transformer) throws ClassNotFoundException {
		synchronized (loaderLock) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded != null) {
				src.close();
				return loaded;
			}
			try {
				byte[] bytes = null;
				ByteBuffer buffer = src.getByteBuffer();
				if (buffer != null) {
					bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
				} else {
					bytes = ClassResourceReader.readClassResource(src.getInputStream());
				}
				if (transformer != null) {
					bytes = transformer.transformIfNecessary(name, bytes);
				}
				definePackageIfNecessary(name, src);
				CodeSource cs = new CodeSource(src.getCodeSourceURL(), src.getCodeSigners());
				Class<?> clazz = defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(cs, null, this, null));
				definedClassNames.add(name);
				return clazz;
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			} finally {
				src.close();
			}
		}
	}

	private void definePackageIfNecessary(String name, ClassSource src) throws IOException {
		int idx = name.lastIndexOf('.');
		if (idx <= 0) {
			return;
		}
		String pkgName = name.substring(0, idx);
		if (getPackage(pkgName) != null) {
			return;
		}
		Manifest manifest = src.getManifest();
		try {
			if (manifest != null) {
				Attributes attrs = manifest.getMainAttributes();
				definePackage(pkgName, attrs.getValue(Attributes.Name.SPECIFICATION_TITLE),
						attrs.getValue(Attributes.Name.SPECIFICATION_VERSION),
						attrs.getValue(Attributes.Name.SPECIFICATION_VENDOR),
						attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE),
						attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
						attrs.getValue(Attributes.Name.IMPLEMENTATION_VENDOR), null);
			} else {
				definePackage(pkgName, null, null, null, null, null, null, null);
			}
		} catch (IllegalArgumentException e) {
			// defined concurrently
		}
	}

	/**
	 * Transformers for the class: those of the managed-resource filter followed by those of the
	 * configured instrument. Null or empty when the class loads unchanged.
	 */
	protected List<ClassFileTransformer> checkIfInstrumentable(String name) {
		List<ClassFileTransformer> result = new ArrayList<ClassFileTransformer>();
		InstrumentTargetFilter filter = this.managedResourceFilter;
		if (filter != null) {
			List<ClassFileTransformer> managed = filter.checkIfInstrumentable(name);
			if (managed != null) {
				result.addAll(managed);
			}
		}
		List<ClassFileTransformer> instrumentables = instrumentableTypeFilter.checkIfInstrumentableClass(name);
		if (instrumentables != null) {
			result.addAll(instrumentables);
		}
		return result;
	}

	/**
	 * Resource of this loader's own finder only.
	 */
	public URL getCurrentLoaderResource(String name) {
		return finder.findResource(name);
	}

	/**
	 * Resources of this loader's own finder only.
	 */
	public Enumeration<URL> getCurrentLoaderResources(String name) throws IOException {
		return finder.findResources(name);
	}

	/**
	 * Resource found on the application-local class path only, else null.
	 */
	public URL getApplicationResource(String name) {
		URL[] locals = finder.getLocalApplicationClasspaths();
		if (locals == null) {
			return null;
		}
		for (URL local : locals) {
			URL url = finder.findResource(local, name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Registers the transformers of the instrument; a null instrument is ignored.
	 */
	public void applyInstrumentTransformer(Instrument instrument) {
		if (instrument == null) {
			return;
		}
		try {
			instrumentableTypeFilter.applyTransformer(instrument);
		} catch (Exception e) {
			throw new IllegalStateException("instrument transformers can not be applied to [" + applicationName + "].", e);
		}
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setManagedResourceFilter(InstrumentTargetFilter managedResourceFilter) {
		this.managedResourceFilter = managedResourceFilter;
	}

	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setInstrumentableMetadataCachesize(int instrumentableMetadataCachesize) {
		this.instrumentableMetadataCachesize = instrumentableMetadataCachesize;
		resourceLoader.setOnceReadCacheSize(this.instrumentableMetadataCachesize + this.classTransformerMetadataCachesize);
	}

	public void setClassTransformerMetadataCachesize(int classTransformerMetadataCachesize) {
		this.classTransformerMetadataCachesize = classTransformerMetadataCachesize;
		resourceLoader.setOnceReadCacheSize(this.instrumentableMetadataCachesize + this.classTransformerMetadataCachesize);
	}

	public void setClassLoaderDelegate(ClassLoaderDelegate classLoaderDelegate) {
		this.classLoaderDelegate = classLoaderDelegate;
	}

	public ApplicationClassFinder getFinder() {
		return finder;
	}

	public void setFinder(ApplicationClassFinder finder) {
		synchronized (loaderLock) {
			this.finder = finder;
		}
	}

	public void setLocalApplicationClasspaths(List<URL> localApplicationClasspaths) {
		finder.setLocalApplicationClasspaths(localApplicationClasspaths);
	}

	public URL[] getLocalApplicationClasspaths() {
		return finder.getLocalApplicationClasspaths();
	}

	public File getDeleteTo() {
		return deleteTo;
	}

	/**
	 * Directories deleted when this loader is destroyed; empty when nothing is deleted.
	 */
	public File[] getDeleteOnDestroy() {
		if (deleteOnDestroy && deleteTo != null) {
			return new File[] {deleteTo};
		}
		return new File[0];
	}

	public void setDeleteOnDestroy(boolean deleteOnDestroy) {
		this.deleteOnDestroy = deleteOnDestroy;
	}

	public void addListener(ApplicationClassLoaderListener listener) {
		listeners.add(listener);
	}

	public ApplicationClassLoaderListener[] getListeners() {
		return listeners.toArray(new ApplicationClassLoaderListener[listeners.size()]);
	}

	public void publishPostInitializeEvent(ApplicationClassLoaderEvent event) {
		for (ApplicationClassLoaderListener listener : listeners) {
			try {
				listener.postClassLoaderInitialize(event);
			} catch (Throwable th) {
				logger.warn("[{}]: ClassLoader listener [{}] failed on initialize.", uuid, listener, th);
			}
		}
	}

	public WeakReference<LightweightApplicationContext> getApplicationContextRef() {
		return applicationContextRef;
	}

	public void setApplicationContextRef(WeakReference<LightweightApplicationContext> applicationContextRef) {
		this.applicationContextRef = applicationContextRef;
	}

	public void setApplicationContextInitializing(boolean applicationContextInitializing) {
		this.applicationContextInitializing = applicationContextInitializing;
	}

	@Override
	public ApplicationStage getStage() {
		return stage;
	}

	public void setStage(ApplicationStage stage) {
		this.stage = stage;
	}

	@Override
	public ClassLoaderStatus getStatus() {
		return status;
	}

	public void setStatus(ClassLoaderStatus status) {
		this.status = status;
	}

	public boolean isDirty() {
		return status == ClassLoaderStatus.DIRTY;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public boolean isShared() {
		return shared;
	}

	@Override
	public boolean isPooled() {
		return pooled;
	}

	public void setPooled(boolean pooled) {
		this.pooled = pooled;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public long getCreatedTime() {
		return createdTime;
	}

	@Override
	public long getDestroyedTime() {
		return destroyedTime;
	}

	/**
	 * Tells the listeners, drops the caches and deletes the snapshot when delete-on-destroy is
	 * set. A second call does nothing.
	 */
	@Override
	public void destroy() {
		synchronized (loaderLock) {
			if (destroyed) {
				return;
			}
			destroyed = true;
		}
		ApplicationClassLoaderEvent event = new ApplicationClassLoaderEvent(applicationName, shared, this);
		for (ApplicationClassLoaderListener listener : listeners) {
			try {
				listener.prepareClassLoaderDestroy(event);
			} catch (Throwable th) {
				logger.warn("[{}]: ClassLoader listener [{}] failed on destroy.", uuid, listener, th);
			}
		}
		resourceLoader.clearMetadataReadCache();
		applicationContextRef = null;
		for (File file : getDeleteOnDestroy()) {
			if (!ResourceUtils.deleteFile(file)) {
				logger.warn("[{}]: [{}] can not be deleted completely.", uuid, file);
			}
		}
		destroyedTime = System.currentTimeMillis();
		logger.info("[{}]: ApplicationClassLoader [{}] for application [{}] is destroyed.", uuid, this, applicationName);
	}

	/**
	 * Writes the names of the classes this loader defined to a file under path.
	 */
	public void dumpLoadedClasses(String path) {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			logger.warn("[{}]: dump directory [{}] can not be created.", uuid, path);
			return;
		}
		File file = new File(dir, applicationName + "_" + uuid + (destroyed ? "_destroyed" : "") + ".txt");
		String[] names;
		synchronized (definedClassNames) {
			names = definedClassNames.toArray(new String[definedClassNames.size()]);
		}
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(file));
			writer.println("# " + this + ", application=" + applicationName + ", uuid=" + uuid + ", destroyed=" + destroyed);
			for (String name : names) {
				writer.println(name);
			}
			logger.info("[{}]: {} loaded classes are dumped to [{}].", uuid, names.length, file);
		} catch (IOException e) {
			logger.warn("[{}]: loaded classes can not be dumped to [{}].", uuid, file, e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this))
				+ "[application=" + applicationName + ", uuid=" + uuid + ", shared=" + shared + ", status=" + status
				+ ", stage=" + stage + ", pooled=" + pooled + ", destroyed=" + destroyed + "]";
	}
}
