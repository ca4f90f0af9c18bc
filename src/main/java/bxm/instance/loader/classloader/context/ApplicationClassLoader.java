/*
 * Loads one application's classes and resources from its own finder first, then from the loaders
 * of shared applications registered through addSharedClassLoaders, and for resources lastly from
 * the parent. When a class resolves only through a shared loader, that loader's application name
 * goes into dependents, which splits the registered refs into used and unused sets. Registration
 * works both ways: the shared loader records this application in its referencedApps. destroy runs
 * the superclass teardown, then releases every shared ref it holds.
 */
package bxm.instance.loader.classloader.context;

import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.instance.instrument.Instrument;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.classloader.internal.ApplicationClassFinder;
import bxm.instance.loader.classloader.internal.DefaultApplicationClassFinder;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloading.instrument.WeavingTransformer;
import bxm.instance.loader.resource.ClassSource;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationClassLoader 
		extends AbstractApplicationClassLoader {
	private Logger logger = LoggerFactory.getLogger(ApplicationClassLoader.class);

	/**
	 * Only classpaths from the config feed the finder; localApplicationPaths and listeners are not
	 * read here.
	 */
	ApplicationClassLoader(
			ClassLoaderConfig loaderConfig,
			ClassLoader parent, Object loaderLock) {
		this(loaderConfig.applicationName, 
				new DefaultApplicationClassFinder(loaderConfig.classpaths), 
				loaderConfig.shared,
				loaderConfig.deleteTo,
				loaderConfig.referenctTos,
				loaderConfig.instrument,
				parent, loaderLock);
	}
	
	ApplicationClassLoader(String applicationName, 
			ApplicationClassFinder finder,
			boolean shared,
			File deleteTo,
			String[] referenceTos,
			Instrument instrument,
			ClassLoader parent, Object loaderLock) {
		super(finder, deleteTo, parent, loaderLock);
		this.applicationName = applicationName;

		// Both sets start empty, so a null or empty referenceTos array leaves no references.
		this.referenceTos.clear();
		this.referencedApps.clear();
		if (referenceTos != null && referenceTos.length > 0) {
			for (String referenceTo : referenceTos) {
				this.referenceTos.add(referenceTo);
			}
		}
		
		this.shared = shared;
		
		this.uuid = SystemUtils.generateRandomUUID();
		applyInstrumentTransformer(instrument);
		
		this.createdTime = System.currentTimeMillis();
	}

	/**
	 * Entries whose loader carries this application's own name are skipped, so a loader never
	 * shares with itself. sharedLoaderRefs is keyed by application name, so a second ref for the
	 * same name replaces the first, while sharedLoaders is keyed by the loader instance. The casts
	 * need every shared loader to be an ApplicationClassLoader, and a null array throws
	 * NullPointerException.
	 */
	public void addSharedClassLoaders(ClassLoaderRef[] refs) {
		for (ClassLoaderRef ref : refs) {
			String appNm = ref.getClassLoader().getApplicationName();
			if (!appNm.equals(this.applicationName)) {
				this.sharedLoaderRefs.put(appNm, ref);
				this.sharedLoaders.put((ApplicationClassLoader) ref.getClassLoader(), ref.getClassLoader().getApplicationName());
				((ApplicationClassLoader) ref.getClassLoader()).referencedApps.add(this.applicationName);
				logger.info("[{}]: Shared ClassLoader[{}] is appended to current ApplicationClassLoader[{}] for [{}].", getUUID(), ref.getClassLoader().getUUID(), this, applicationName);
			}
		}
	}
	
	/**
	 * Undoes addSharedClassLoaders for each foreign ref and also drops the application from
	 * dependents, so it counts as neither used nor unused afterwards.
	 */
	public void removeSharedClassLoaders(ClassLoaderRef[] refs) {
		for (ClassLoaderRef ref : refs) {
			String appNm = ref.getClassLoader().getApplicationName();
			if (!appNm.equals(this.applicationName)) {
				this.sharedLoaderRefs.remove(appNm);
				this.sharedLoaders.remove(ref.getClassLoader());
				this.dependents.remove(appNm);
				((ApplicationClassLoader) ref.getClassLoader()).referencedApps.remove(this.applicationName);
				logger.info("[{}]: Shared ClassLoader[{}] is removed from current ApplicationClassLoader[{}] for [{}].", getUUID(), ref.getClassLoader().getUUID(), this, applicationName);
			}
		}
	}

	@Override
	public String getApplicationName() {
		return applicationName;
	}
	public Set<String> getReferenceTos() {
		return referenceTos;
	}
	
	/**
	 * Returns refs whose application name is in dependents, meaning a class was resolved through
	 * that loader. Example: refs for A and B with dependents {B} give [B's ref] here and [A's ref]
	 * from getNotUsedShared.
	 */
	public ClassLoaderRef[] getUsedShared() {
		ClassLoaderRef[] refs = null;
		synchronized(loaderLock) {
			List<ClassLoaderRef> usedRefs = new ArrayList<ClassLoaderRef>();
			for (String ref : sharedLoaderRefs.keySet()) {
				if (dependents.contains(ref)) {
					usedRefs.add(sharedLoaderRefs.get(ref));
				}
			}
			refs = usedRefs.toArray(new ClassLoaderRef[usedRefs.size()]);
		}
		return refs;
	}
	public ClassLoaderRef[] getNotUsedShared() {
		ClassLoaderRef[] refs = null;
		synchronized(loaderLock) {
			List<ClassLoaderRef> notUsedRefs = new ArrayList<ClassLoaderRef>();
			for (String ref : sharedLoaderRefs.keySet()) {
				if (!dependents.contains(ref)) {
					notUsedRefs.add(sharedLoaderRefs.get(ref));
				}
			}
			refs = notUsedRefs.toArray(new ClassLoaderRef[notUsedRefs.size()]);
		}
		return refs;
	}
	
	public ClassLoaderRef[] getSharedClassLoaderRefs() {
		ClassLoaderRef[] refs = null;
		synchronized(loaderLock) {
			refs = sharedLoaderRefs.values().toArray(new ClassLoaderRef[sharedLoaderRefs.size()]);
		}
		return refs;
	}
	public String[] getReferencedApplicationNames() {
		return referencedApps.toArray(new String[referencedApps.size()]);
	}

	/**
	 * True only for a name with text that equals this loader's application name; null, empty or
	 * other names give false.
	 */
	@Override
	protected boolean isAppliedApplication(String applicationName) {
		synchronized(loaderLock) {
			if (StringUtils.hasText(applicationName) && applicationName.equals(this.applicationName)) {
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Looks only at classes this loader already defined and at its own finder, never at shared
	 * loaders or the parent. Returning the already-defined class first stops a second define of
	 * the same name. A missing source throws ClassNotFoundException.
	 */
	@Override
	protected Class<?> loadLocalClass(String name) throws ClassNotFoundException {
		if (SystemUtils.isLoaderVerbose())
			logger.info("load localClass for {}", name);

		Class<?> loadedClass = null;
		if ((loadedClass = findLoadedClass(name)) != null) {
			return loadedClass;
		}
		
		ClassSource src = finder.findClassSource(name);
		if (src == null)
			throw new ClassNotFoundException(name);
		Class<?> clazz = null;
		
		WeavingTransformer weavingTranformer = null;
		// A WeavingTransformer is built only when at least one transformer applies; otherwise null
		// reaches defineClassSource.
		List<ClassFileTransformer> transformers = checkIfInstrumentable(name);
		if (transformers != null && transformers.size() > 0) {
			weavingTranformer = new WeavingTransformer(this);
			for (ClassFileTransformer classFileTransformer : transformers) {
				weavingTranformer.addTransformer(classFileTransformer);
			}
		}
		
		clazz = defineClassSource(name, src, weavingTranformer);
		if (SystemUtils.isLoaderVerbose())
			logger.info("[{}]: define class [{}/{}].", getUUID(), name, this);
		
		return clazz;
	}
	/**
	 * Unlike loadLocalClass, this does not check findLoadedClass first. When the own finder has no
	 * source, each shared loader is tried in sharedLoaders' key order through its loadLocalClass;
	 * the given transformer is not applied to classes found that way.
	 */
	@Override
	protected Class<?> findAndDefineClass(String name, WeavingTransformer transformer) throws ClassNotFoundException {
		Class<?> clazz = null;
		ClassSource src = finder.findClassSource(name);
		if (src != null)
			clazz = defineClassSource(name, src, transformer);
		else {
			// fall back to the shared class loaders
			for (ApplicationClassLoader sharedLoader : sharedLoaders.keySet()) {
				try {
					clazz = sharedLoader.loadLocalClass(name);
					if (clazz == null)
						continue;
					// Recording the provider here is what later makes getUsedShared report this
					// ref.
					dependents.add(sharedLoader.getApplicationName());
					return clazz;
				} catch (ClassNotFoundException ce) {
				} catch (NoClassDefFoundError ne) {
				} catch (java.lang.IllegalStateException ie) {
				}
			}
		}
		
		if (clazz == null)
			throw new ClassNotFoundException(name);
		
		if (SystemUtils.isLoaderVerbose())
			logger.info("[{}]: define class [{}/{}].", getUUID(), name, this);
		return clazz;
	}
	
	/**
	 * The first non-null URL wins, in this order: own finder, each shared loader's current-loader
	 * lookup, then the parent.
	 */
	@Override
	public java.net.URL getResource(String name) {
		URL url = null;
		
		url = finder.findResource(name);
		if (url != null)
			return url;
		for (ApplicationClassLoader sharedLoader : sharedLoaders.keySet()) {
			url = sharedLoader.getCurrentLoaderResource(name);
			if (url != null)
				return url;
		}
			
		url = this.getParent().getResource(name);
		
		return url;	
	} 

	/**
	 * Merges URLs in order: own resources, then every shared loader's, then the parent's. While
	 * applicationContextInitializing is set, the own part comes from findApplicationResources
	 * instead of findResources.
	 */
	@SuppressWarnings("unchecked")
	public Enumeration<URL> getResources(String name) throws IOException {
		Enumeration<URL>[] tmp = null;
		ApplicationClassLoader[] ldrs = sharedLoaders.keySet().toArray(new ApplicationClassLoader[sharedLoaders.size()]);
		if (ldrs != null && ldrs.length > 0) {
			// One slot for the own resources, one per shared loader and one for the parent; with
			// three shared loaders the array has 5 slots and i ends at 5.
			tmp = new Enumeration[ldrs.length + 2];
			int i = 0;
			
			if (!applicationContextInitializing) {
				tmp[i++] = this.finder.findResources(name);
			} else {
				tmp[i++] = this.finder.findApplicationResources(name);
			}
			for (int j = 0; j < ldrs.length; j++) {  // combine all the shared resources
				tmp[i++] = ldrs[j].getCurrentLoaderResources(name);
			}
			tmp[i++] = this.getParent().getResources(name);
			
			return compound(tmp);
		}

		tmp = new Enumeration[2];
		
		if (!applicationContextInitializing) {
			tmp[0] = this.finder.findResources(name);
		} else {
			tmp[0] = this.finder.findApplicationResources(name);
		}
		tmp[1] = this.getParent().getResources(name);
		
		return compound(tmp);
	}
	
	/**
	 * The elements of the enumerations in order; null enumerations are skipped.
	 */
	private static Enumeration<URL> compound(Enumeration<URL>[] enums) {
		// URLs are copied eagerly, so the result is a snapshot; duplicates from different sources
		// are kept.
		List<URL> urls = new ArrayList<URL>();
		for (Enumeration<URL> e : enums) {
			while (e != null && e.hasMoreElements()) {
				urls.add(e.nextElement());
			}
		}
		return Collections.enumeration(urls);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Releasing comes after super.destroy, and clearing the map stops a second destroy from
		// releasing the same refs again.
		for (ClassLoaderRef ref : sharedLoaderRefs.values()) {
			ref.release();
		}
		sharedLoaderRefs.clear();
	}
}
