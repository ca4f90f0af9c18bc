/*
 * Keeps one class loader per deployed application, in a shared map and an isolated map keyed by
 * application name, and replaces those loaders when an application is registered, refreshed,
 * staged or removed. Every loader is built by newClassLoader, wrapped in a handle ref, and also
 * kept in a weak map that only the dump methods read. Loaders are linked through each loader's
 * referenceTos names: replacing one loader walks these links with refreshClassLoaderContext and
 * traceLoaderReferences, so that loaders depending on it directly or indirectly get new loaders
 * too. Register, refresh, remove and staging hold monitor, then take loaderLock while reading or
 * changing links. Staging builds new refs without installing them; applyClassLoaderForStaging
 * later installs them, or clearThrowawayedRefs discards them.
 */
package bxm.instance.loader.classloader.context;

import bxm.NilRefException;
import bxm.common.util.CollectionUtils;
import bxm.common.util.StringUtils;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.instance.instrument.Instrument;
import bxm.instance.loader.ClassLoaderDelegate;
import bxm.instance.loader.classloader.ClassLoaderStatus;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderEvent;
import bxm.instance.loader.classloader.event.ApplicationClassLoaderListener;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.classloader.internal.DefaultApplicationClassFinder;
import bxm.instance.loader.classloader.ref.ApplicationClassLoaderHandleRef;
import bxm.instance.loader.classloader.ref.ApplicationClassLoaderHandler;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloader.ref.LoaderHandleReferent;
import bxm.instance.support.ParURLStreamHandler;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

public class ApplicationClassLoaderManager {

	private Logger logger = LoggerFactory.getLogger(ApplicationClassLoaderManager.class);
	private ClassLoader parentLoader;
	/**
	 * Isolated loaders by application name; lookups elsewhere check sharedLoaderRefs first, so a
	 * name found in both maps resolves to the shared one.
	 */
	private Map<String, ApplicationClassLoaderHandleRef> isolatedLoaderRefs = Collections.synchronizedMap(new HashMap<String, ApplicationClassLoaderHandleRef>());
	private Map<String, ApplicationClassLoaderHandleRef> sharedLoaderRefs = Collections.synchronizedMap(new HashMap<String, ApplicationClassLoaderHandleRef>());
	/**
	 * Weak keys let an entry vanish once its loader is garbage collected; the value is the
	 * loader's toString captured at creation, used as its name in dumps. Every access synchronizes
	 * on the map itself.
	 */
	private WeakHashMap<AbstractApplicationClassLoader, String> weakLoaders = new WeakHashMap<AbstractApplicationClassLoader, String>();
	/**
	 * Outer lock for every registry change; where both locks are held, it is always taken before
	 * loaderLock.
	 */
	private Object monitor = new Object();
	/**
	 * Held while loader links are read or changed, and also handed to each new
	 * ApplicationClassLoader through its constructor.
	 */
	private Object loaderLock = new Object();
	/**
	 * This size and the one below are copied into each loader in newClassLoader, so a setter call
	 * affects only loaders created after it.
	 */
	private int instrumentableMetadataCachesize = 25;
	private int classTransformerMetadataCachesize = 16;
	/**
	 * While true (the default), new loaders are set not to delete their files on destroy.
	 */
	private boolean nouseSnapshot = true;
	/**
	 * Passed unchanged to each new loader; stays null unless setClassloaderDelegate is called.
	 */
	private ClassLoaderDelegate classloaderDelegate;
	
	/**
	 * Filled in by the static block; if the reflective construction fails, the stack trace is
	 * printed and the field stays null.
	 */
	private static Unsafe unsafe;

	static {
		try {
			// The private no-argument constructor is made accessible and called directly, instead
			// of going through Unsafe.getUnsafe().
			Constructor<Unsafe> unsafeConstructor = Unsafe.class.getDeclaredConstructor();
			unsafeConstructor.setAccessible(true);
	        unsafe = unsafeConstructor.newInstance();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Stores o in a one-element array and reads the reference slot at the array's base offset as a
	 * 4- or 8-byte integer, chosen by addressSize. On an 8-byte JVM getLong is used. dumpLoaders
	 * shows the result only as a hex label.
	 */
	public static long addressOf(Object o) {
	    
		Object[] array = new Object[] {o};
	
	    long baseOffset = unsafe.arrayBaseOffset(Object[].class);
	    int addressSize = unsafe.addressSize();
	    long objectAddress ;
	    switch (addressSize) {
	        case 4:
	            objectAddress = unsafe.getInt(array, baseOffset);
	            break;
	        case 8:
	            objectAddress = unsafe.getLong(array, baseOffset);
	            break;
	        default:
	            // Any address size other than 4 or 8 ends the call with an Error.
	            throw new Error("unsupported address size: " + addressSize);
	    }
	    return (objectAddress);
	}

	/**
	 * The only way to get an instance, since the constructor is private.
	 */
	public static final ApplicationClassLoaderManager newInstance() {
		return new ApplicationClassLoaderManager();
	}

	private ApplicationClassLoaderManager() {
		// The context class loader of the creating thread becomes the parent of every loader this
		// manager builds.
		this.parentLoader = Thread.currentThread().getContextClassLoader();
	}
	
	public void setInstrumentableMetadataCachesize(int instrumentableMetadataCachesize) {
		this.instrumentableMetadataCachesize = instrumentableMetadataCachesize;
	}

	public void setClassTransformerMetadataCachesize(int classTransformerMetadataCachesize) {
		this.classTransformerMetadataCachesize = classTransformerMetadataCachesize;
	}

	public void setClassloaderDelegate(ClassLoaderDelegate classloaderDelegate) {
		this.classloaderDelegate = classloaderDelegate;
	}

	public void setNouseSnapshot(boolean nouseSnapshot) {
		this.nouseSnapshot = nouseSnapshot;
	}

	/**
	 * Picks the URL form from the file name's suffix, ignoring case, so "lib.JAR" gives a jar URL.
	 * The suffix test has no dot, so a file named "myjar" also counts as a jar. Directories become
	 * file: URLs. A path that is neither a file nor a directory, or a file with another suffix,
	 * ends in the MalformedURLException below.
	 */
	public static URL createClassPathEntry(File pathEntry) throws MalformedURLException {
		if (pathEntry.isFile()) {
			if (pathEntry.getName().toLowerCase().endsWith("jar")) {
				return new URL("jar", "", StringUtils.cleanPath(pathEntry.getAbsolutePath()));
			} else if (pathEntry.getName().toLowerCase().endsWith("zip")) {
				return new URL("zip", "", StringUtils.cleanPath(pathEntry.getAbsolutePath()));
			} else if (pathEntry.getName().toLowerCase().endsWith("par")) {
				// The JDK has no built-in handler for the par protocol, so a ParURLStreamHandler
				// is passed explicitly, with port 0.
				return new URL("par", "", 0, StringUtils.cleanPath(pathEntry.getAbsolutePath()), new ParURLStreamHandler());
			} 
		} else if (pathEntry.isDirectory()) {
			return new URL("file:" + pathEntry.getAbsolutePath());
		}
		throw new MalformedURLException("not supported classpath url");
	}

	/**
	 * Looks in the shared map first, then the isolated one, and returns enref() of the registered
	 * handle. The not-found exception is thrown after monitor is released.
	 */
	public ClassLoaderRef getClassLoaderFor(String applicationName) throws ApplicationNotFoundException {
		synchronized (monitor) {
			if (sharedLoaderRefs.containsKey(applicationName)) {
				return sharedLoaderRefs.get(applicationName).enref();
			} else if (isolatedLoaderRefs.containsKey(applicationName)) {
				return isolatedLoaderRefs.get(applicationName).enref();
			}
		}
		throw new ApplicationNotFoundException(applicationName);
	}
	
	/**
	 * Refuses to remove an application while any registered loader, shared or isolated, lists it
	 * among its used shared loaders; the match is by application name. The exception message names
	 * every such dependent. Otherwise the handle is taken out of its map, its loader is marked
	 * unpooled and DIRTY, and the handle is released.
	 */
	public void removeApplication(String applicationName) throws InvalidCommandException, ApplicationNotFoundException {
		synchronized (monitor) {
			List<String> usedApplications = new ArrayList<String>();
			ApplicationClassLoaderHandleRef usedRef = sharedLoaderRefs.get(applicationName);
			if(usedRef == null) {
				usedRef = isolatedLoaderRefs.get(applicationName);
			}
			if(usedRef == null) {
				throw new ApplicationNotFoundException(applicationName);
			}
			AbstractApplicationClassLoader usedLoader = usedRef.getClassLoader();
			synchronized(loaderLock) {
				for (Entry<String, ApplicationClassLoaderHandleRef> entry : sharedLoaderRefs.entrySet()) {
					ApplicationClassLoaderHandleRef ref = entry.getValue();
					// The cast relies on every registered loader being an ApplicationClassLoader,
					// which newClassLoader ensures.
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					ClassLoaderRef[] shRefs = loader.getUsedShared();
					for(ClassLoaderRef shRef : shRefs) {
						if(shRef.getClassLoader().getApplicationName().equals(usedLoader.getApplicationName())) {
							usedApplications.add(loader.getApplicationName());
							break;
						}
					}
				}
				for (Entry<String, ApplicationClassLoaderHandleRef> entry : isolatedLoaderRefs.entrySet()) {
					ApplicationClassLoaderHandleRef ref = entry.getValue();
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					ClassLoaderRef[] shRefs = loader.getUsedShared();
					for(ClassLoaderRef shRef : shRefs) {
						if(shRef.getClassLoader().getApplicationName().equals(usedLoader.getApplicationName())) {
							usedApplications.add(loader.getApplicationName());
							break;
						}
					}
				}
				// Nothing has been removed yet at this point, so a refused removal leaves the
				// registry unchanged.
				if(usedApplications.size() > 0) {
					throw new InvalidCommandException(CommandResponse.SHAREDAPPLICATION_REFRESH_OR_REMOVE_NOTSUPPORTED, "current application ["+ applicationName +"]'s classloader used for ["+usedApplications+"].");
				}
				
				// Shared first, then isolated, in the same order as the lookup above.
				usedRef = sharedLoaderRefs.remove(applicationName);
				if(usedRef == null) {
					usedRef = isolatedLoaderRefs.remove(applicationName);
				}
				if(usedRef!=null) {
					usedRef.getClassLoader().setPooled(false);
					usedRef.getClassLoader().setStatus(ClassLoaderStatus.DIRTY);
					logger.info("Current ClassLoader [{}/{}] released from ApplicationClassLoaderManager.", usedRef.getClassLoader().getUUID(), usedRef.getClassLoader());
					usedRef.release();
				}
			
			}
		}
	}
	
	/**
	 * 신규로 클래스로더를 발급한다.
	 */
	public String[] registerApplication(String applicationName, URL[] classpath, URL[] localAppPaths, boolean shared, ApplicationClassLoaderListener[] listeners,
			 File deleteTo, String[] referenceTos, Instrument instrument) throws InvalidCommandException {
		// A name already registered in either map is sent to refreshApplication. If that throws
		// ApplicationNotFoundException, it is rethrown as InvalidCommandException with
		// APPLICATION_NOTFOUND.
		synchronized (monitor) {
			if (sharedLoaderRefs.containsKey(applicationName) || isolatedLoaderRefs.containsKey(applicationName)) {
				try {
					return refreshApplication(applicationName, classpath, localAppPaths, shared, listeners, deleteTo, referenceTos, instrument);
				} catch (ApplicationNotFoundException e) {
					throw new InvalidCommandException(CommandResponse.APPLICATION_NOTFOUND, "application ["+applicationName+"] is already deployed.") ;
				}
			}
			
			// The new loader goes into its map before the links are made, so the loops below also
			// see it; that is why they skip entries whose name equals applicationName.
			ApplicationClassLoaderHandleRef nRef = newClassLoader(applicationName, classpath, localAppPaths, deleteTo, instrument, listeners, shared, referenceTos);
			ApplicationClassLoader nLoader = (ApplicationClassLoader) nRef.getClassLoader();
			
			if (shared) {
				sharedLoaderRefs.put(applicationName, nRef);
			} else {
				isolatedLoaderRefs.put(applicationName, nRef);
			}
			synchronized(loaderLock) {
				// A new shared loader is offered to every registered loader, shared or isolated,
				// whose referenceTos contains this name; each one gets its own enref of the new
				// handle.
				if(shared) {
					// 현재 reference하는 Shared Application들에게 해당 어플리케이션을 shared loader로 등록한다.
					for (Entry<String, ApplicationClassLoaderHandleRef> entry : sharedLoaderRefs.entrySet()) {
						ApplicationClassLoaderHandleRef ref = entry.getValue();
						ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
						if(loader.getReferenceTos().contains(applicationName) ) {
							if(!loader.getApplicationName().equals(applicationName)) {
								loader.addSharedClassLoaders(new ClassLoaderRef[]{nRef.enref()});
							}
						}
					}
					// isolated Application들중에서 해당 어플리케이션을 사용할때는 로더를 등록해 주어야 한다.
					for (Entry<String, ApplicationClassLoaderHandleRef> entry : isolatedLoaderRefs.entrySet()) {
						ApplicationClassLoaderHandleRef ref = entry.getValue();
						ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
						if(loader.getReferenceTos().contains(applicationName) ) {
							if(!loader.getApplicationName().equals(applicationName)) {
								loader.addSharedClassLoaders(new ClassLoaderRef[]{nRef.enref()});
							}
						}
					}
				}
				// 현재 사용할 어플리케이션의 referenceTos를 shared loader로 등록한다.
				for (String shApp : referenceTos) {
					ApplicationClassLoaderHandleRef shRef = sharedLoaderRefs.get(shApp);
					if(shRef != null && !shApp.equals(applicationName)) {
						nLoader.addSharedClassLoaders(new ClassLoaderRef[] {shRef.enref()});
					}
				}
			}
			// Only this name is returned; refreshApplication may return more names.
			return new String[]{applicationName};
		}
	}

	/**
	 * Application을 새로고침한다. <br/>
	 */
	public String[] refreshApplication(String applicationName, URL[] classpath, URL[] localAppPaths, boolean shared, ApplicationClassLoaderListener[] listeners,
			File deleteTo, String[] referenceTos, Instrument instrument) throws ApplicationNotFoundException {
		// Builds a new loader, lets refreshClassLoaderContext decide which old loaders to clear
		// and which new ones to use, then swaps them in the maps and relinks shared references. It
		// returns the names of every loader put in use, including applicationName. An unknown name
		// throws before any loader is created.
		Set<String> refreshToApplications = new HashSet<String>();
		synchronized (monitor) {
			ApplicationClassLoaderHandleRef usedRef = sharedLoaderRefs.get(applicationName);
			if (usedRef == null) {
				usedRef = isolatedLoaderRefs.get(applicationName);
			}
			if (usedRef == null) {
				throw new ApplicationNotFoundException(applicationName);
			}
			ApplicationClassLoaderHandleRef nRef = newClassLoader(applicationName, classpath, localAppPaths, deleteTo, instrument, listeners, shared, referenceTos);
			synchronized(loaderLock) {
				ApplicationClassLoaderHandleRef[][] context = refreshClassLoaderContext(usedRef, nRef, new HashSet<String>());
				ApplicationClassLoaderHandleRef[] toUses = context[0];
				ApplicationClassLoaderHandleRef[] toClears = context[1];
	
				// Each cleared loader is removed under its own shared flag, its held shared refs
				// are released, it is marked unpooled and DIRTY, and its handle is released.
				for (ApplicationClassLoaderHandleRef ref : toClears) {
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					if(loader.isShared()) {
						sharedLoaderRefs.remove(loader.getApplicationName());
					}
					else {
						isolatedLoaderRefs.remove(loader.getApplicationName());
					}
					ClassLoaderRef[] shRefs = loader.getSharedClassLoaderRefs();
					for(ClassLoaderRef shRef : shRefs) {
						logger.info("Shared ClassLoader [{}/{}/{}] for application [{}] is released for clearance.", shRef.getClassLoader().getUUID(), shRef.getClassLoader(), shRef.getClassLoader().getApplicationName(), loader.getApplicationName());
						shRef.release();
					}
					loader.setPooled(false);
					loader.setStatus(ClassLoaderStatus.DIRTY);
					logger.info("Current ClassLoader [{}/{}/{}] released from ApplicationClassLoaderManager.", loader.getUUID(), loader, loader.getApplicationName());
					ref.release();
				}
				// new classloader들 등록
				for (ApplicationClassLoaderHandleRef ref : toUses) {
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					if (loader.isShared()) {
						sharedLoaderRefs.put(loader.getApplicationName(), ref);
					} else {
						isolatedLoaderRefs.put(loader.getApplicationName(), ref);
					}
					refreshToApplications.add(loader.getApplicationName());
					logger.info("Applicaiton ClassLoader[{}/{}] for application [{}] will be used.", loader.getUUID(), loader, loader.getApplicationName());
				}
				
				// 기존 어플리케이션들의 referenceToApplication들을 거라.
				for (ApplicationClassLoaderHandleRef ref : toUses) {
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					// The refreshed application is linked using the referenceTos argument; each
					// dependent uses its own referenceTos set.
					Set<String> refApps = (!loader.getApplicationName().equals(applicationName) ? loader.getReferenceTos() : null);
					if(refApps==null) {
						refApps = new HashSet<String>();
						refApps.addAll(CollectionUtils.arrayToList(referenceTos));
					}
					logger.debug("{} loader referencetos {}.", loader.getApplicationName(), refApps);
					for (String shApp : refApps) {
						ApplicationClassLoaderHandleRef shRef = sharedLoaderRefs.get(shApp);
						// A name that is not in the shared map, or that names the loader itself,
						// is only logged as a warning.
						if (shRef != null && !shApp.equals(loader.getApplicationName())) {
							logger.info("shared Classloader [{}/{}/{}] is assigned to application [{}].", shRef.getClassLoader().getUUID(), shRef.getClassLoader(), shRef.getClassLoader().getApplicationName(), loader.getApplicationName());
							loader.addSharedClassLoaders(new ClassLoaderRef[]{shRef.enref()});
						}
						else {
							logger.warn("reference application [{}] for application [{}] is not shared. so can not be referenced.", shApp, loader.getApplicationName());
						}
					}
				}
			}
			return refreshToApplications.toArray(new String[refreshToApplications.size()]);
		}
		
	}

	/**
	 * Staging을 위한 classloader를 생성한다.<br/>
	 *
	 * refresh가 필요한 경우 loader를 새로 refresh하여 관련된모든 application classloader를 발급한다.
	 */
	public ClassLoaderRef[] getClassLoaderForStaging(String applicationName, URL[] classpath, URL[] localApplicationPaths, boolean shared, ApplicationClassLoaderListener[] listeners,
			File deleteTo, String[] referenceTos, Instrument instrument) throws ApplicationNotFoundException {
		// Works out the same set of new loaders as refreshApplication but leaves both registry
		// maps unchanged; the clear list from context[1] is not read here. The returned refs are
		// meant for applyClassLoaderForStaging or clearThrowawayedRefs.
		Set<ClassLoaderRef> refreshToApplications = new HashSet<ClassLoaderRef>();
		synchronized (monitor) {
			ApplicationClassLoaderHandleRef usedRef = sharedLoaderRefs.get(applicationName);
			if (usedRef == null) {
				usedRef = isolatedLoaderRefs.get(applicationName);
			}
			if (usedRef == null) {
				throw new ApplicationNotFoundException(applicationName);
			}
			ApplicationClassLoaderHandleRef nRef = newClassLoader(applicationName, classpath, localApplicationPaths, deleteTo, instrument, listeners, shared, referenceTos);
			synchronized(loaderLock) {
				ApplicationClassLoaderHandleRef[][] context = refreshClassLoaderContext(usedRef, nRef, new HashSet<String>());
				ApplicationClassLoaderHandleRef[] toUses = context[0];
				// new classloader등록, 이것은 사용되지 않을 수도 있다. 또 shared가 아닐수도 있다.
				Map<String, ApplicationClassLoaderHandleRef> shRefsToUse = new HashMap<String, ApplicationClassLoaderHandleRef>();
				for(Entry<String, ApplicationClassLoaderHandleRef> entry : sharedLoaderRefs.entrySet()) {
					shRefsToUse.put(entry.getKey(), entry.getValue());
				}
				
				for (ApplicationClassLoaderHandleRef ref : toUses) {
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					if (loader.isShared()) {
						shRefsToUse.put(loader.getApplicationName(), ref);
					}
					refreshToApplications.add(ref);
					logger.info("Application ClassLoader[{}/{}] for application [{}] will be used in staging.", loader.getUUID(), loader, loader.getApplicationName());
				}
				
				// Links are made only after shRefsToUse holds every new shared loader; linking
				// inside the loop above could attach an old loader just because its new one came
				// later.
				for (ApplicationClassLoaderHandleRef ref : toUses) {
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					for(String shApp : loader.getReferenceTos()) {
						ApplicationClassLoaderHandleRef shRef = shRefsToUse.get(shApp);
						if (shRef != null && !shApp.equals(loader.getApplicationName())) {
							loader.addSharedClassLoaders(new ClassLoaderRef[]{shRef.enref()});
						}
						else {
							logger.warn("reference application [{}] for application [{}] is not shared. so can not be referenced.", shApp, loader.getApplicationName());
						}
					}
				}
			}
			return refreshToApplications.toArray(new ClassLoaderRef[refreshToApplications.size()]);
		}
	}
	
	/**
	 * Stages several applications at once. Every name is checked before any loader is built, so
	 * one unknown name stops the call with nothing created.
	 */
	public ClassLoaderRef[] getClassLoaderForMultiStaging(ClassLoaderElementsForCreation[] classLoaderElements) throws ApplicationNotFoundException {
		Set<ClassLoaderRef> refreshToApplications = new HashSet<ClassLoaderRef>();
		Set<ApplicationClassLoaderHandleRef> newClassLoaders = new HashSet<ApplicationClassLoaderHandleRef>();
		synchronized (monitor) {
			for(ClassLoaderElementsForCreation element : classLoaderElements) {
				if (!sharedLoaderRefs.containsKey(element.applicationName) && !isolatedLoaderRefs.containsKey(element.applicationName)) {
					throw new ApplicationNotFoundException(element.applicationName);
				}
			}
			// Holds every application in the batch. traceLoaderReferences then builds no extra
			// loader for a dependent that already gets a new one from its own batch entry.
			Set<String> excludes = new HashSet<String>();
			// new Refs들의 loader를 생성한다.
			for(ClassLoaderElementsForCreation element : classLoaderElements) {
				newClassLoaders.add(newClassLoader(element.applicationName, element.classpath, element.localApplicationPath, element.deleteTo, element.instrument, element.listeners, element.shared, element.referenceTos));
				excludes.add(element.applicationName);
			}
			synchronized(loaderLock) {
				Map<String, ApplicationClassLoaderHandleRef> toUses = new HashMap<String, ApplicationClassLoaderHandleRef>();
				for(ApplicationClassLoaderHandleRef nRef : newClassLoaders) {
					// The first handle collected for a name stays in toUses; a later one with the
					// same name is skipped.
					if(toUses.containsKey(nRef.getClassLoader().getApplicationName())) {
						continue;
					}
					
					ApplicationClassLoaderHandleRef usedRef = sharedLoaderRefs.get(nRef.getClassLoader().getApplicationName());
					if (usedRef == null) {
						usedRef = isolatedLoaderRefs.get(nRef.getClassLoader().getApplicationName());
					}
					if (usedRef == null) {
						continue;
					}
					
					ApplicationClassLoaderHandleRef[] refresheds = refreshClassLoaderContext(usedRef, nRef, excludes)[0];
					for(ApplicationClassLoaderHandleRef toUse : refresheds) {
						toUses.put(toUse.getClassLoader().getApplicationName(), toUse);
						// Marking each refreshed name as excluded stops a later batch entry from
						// building a second new loader for the same dependent.
						excludes.add(toUse.getClassLoader().getApplicationName());
					}
				}
	
				// new classloader등록, 이것은 사용되지 않을 수도 있다. 또 shared가 아닐수도 있다.
				Map<String, ApplicationClassLoaderHandleRef> shRefsToUse = new HashMap<String, ApplicationClassLoaderHandleRef>();
				// Same overlay as in getClassLoaderForStaging, across the whole batch.
				for(Entry<String, ApplicationClassLoaderHandleRef> entry : sharedLoaderRefs.entrySet()) {
					shRefsToUse.put(entry.getKey(), entry.getValue());
				}
				for (ApplicationClassLoaderHandleRef ref : toUses.values()) {
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					
					if (loader.isShared()) {
						shRefsToUse.put(loader.getApplicationName(), ref);
					}
					refreshToApplications.add(ref);
					logger.info("Application ClassLoader[{}/{}] for application [{}] will be used in staging.", loader.getUUID(), loader, loader.getApplicationName());
				}
				
				for (ApplicationClassLoaderHandleRef ref : toUses.values()) {
					ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
					for(String shApp : loader.getReferenceTos()) {
						ApplicationClassLoaderHandleRef shRef = shRefsToUse.get(shApp);
						if (shRef != null && !shApp.equals(loader.getApplicationName())) {
							loader.addSharedClassLoaders(new ClassLoaderRef[]{shRef.enref()});
						}
						else {
							logger.warn("reference application [{}] for application [{}] is not shared. so can not be referenced.", shApp, loader.getApplicationName());
						}
					}
				}
			}
			return refreshToApplications.toArray(new ClassLoaderRef[refreshToApplications.size()]);
		}
	}

	/**
	 * Releases only the shared refs that each discarded loader holds; registry maps, pooled flag
	 * and status are left as they are.
	 */
	public void clearThrowawayedRefs(ClassLoaderRef[] refsToClear) {
		synchronized (monitor) {
			for (ClassLoaderRef ref : refsToClear) {
				ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
				ClassLoaderRef[] shRefs = loader.getSharedClassLoaderRefs();
				for(ClassLoaderRef shRef : shRefs) {
					logger.info("Shared ClassLoader [{}/{}] for application [{}] is released for clearance.", shRef.getClassLoader().getUUID(), shRef.getClassLoader(), loader.getApplicationName());
					shRef.release();
				}
			}
		}
	}

	/**
	 * Clears run before installs because clearing removes by application name; if the new refs
	 * were installed first, clearing the old loader of the same name would remove the new entry.
	 */
	public void applyClassLoaderForStaging(ClassLoaderRef[] refsToUse, ClassLoaderRef[] refsToClear) {
		synchronized (monitor) {
			for (ClassLoaderRef ref : refsToClear) {
				ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
				ClassLoaderRef refToRelease = null;
				if(loader.isShared()) {
					// What gets removed and released is whatever handle is registered under the
					// name, which may differ from ref itself.
					refToRelease = sharedLoaderRefs.remove(loader.getApplicationName());
				}
				else {
					refToRelease = isolatedLoaderRefs.remove(loader.getApplicationName());
				}
				ClassLoaderRef[] shRefs = loader.getSharedClassLoaderRefs();
				for(ClassLoaderRef shRef : shRefs) {
					logger.info("Shared ClassLoader [{}/{}] for application [{}] is released for clearance.", shRef.getClassLoader().getUUID(), shRef.getClassLoader(), loader.getApplicationName());
					shRef.release();
				}
				loader.setPooled(false);
				loader.setStatus(ClassLoaderStatus.DIRTY);
				logger.info("Current ClassLoader [{}/{}] released from ApplicationClassLoaderManager.", loader.getUUID(), loader);
				if(refToRelease != null) {
					refToRelease.release();
				}
			}
			for (ClassLoaderRef ref : refsToUse) {
				ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
				if (loader.isShared()) {
					// The map stores a fresh enref of the staged handle rather than the handle the
					// caller passed in.
					sharedLoaderRefs.put(loader.getApplicationName(), (ApplicationClassLoaderHandleRef)((ApplicationClassLoaderHandleRef)ref).enref());
				} else {
					isolatedLoaderRefs.put(loader.getApplicationName(), (ApplicationClassLoaderHandleRef)((ApplicationClassLoaderHandleRef)ref).enref());
				}
				logger.info("Applicaiton ClassLoader[{}/{}] for application [{}] will be used.", loader.getUUID(), loader, loader.getApplicationName());
			}
		}
	}

	/**
	 * Returns {toUses, toClears}: usedRef is always cleared and nRef is always used. Every other
	 * registered loader is traced through referenceTos chains; one that reaches usedRef's
	 * application gets a new loader in toUses and its old handle in toClears. Example: B
	 * references A, and C references B; refreshing A rebuilds B directly and C through B.
	 */
	private ApplicationClassLoaderHandleRef[][] refreshClassLoaderContext(final ApplicationClassLoaderHandleRef usedRef, final ApplicationClassLoaderHandleRef nRef, Set<String> excludes) {
		ApplicationClassLoaderHandleRef[][] context = new ApplicationClassLoaderHandleRef[2][];
		Set<ApplicationClassLoaderHandleRef> toUses = new HashSet<ApplicationClassLoaderHandleRef>();
		Set<ApplicationClassLoaderHandleRef> toClears = new HashSet<ApplicationClassLoaderHandleRef>();

		// 기존 사용중인 클래스로더를 거라, 해당 클래스로더를 사용하는 어플리케이션을 반환해야 한다. 
		// 이때, 참조하는 놈중에 지울 놈은 지우고 아닌 놈은 보존한다. 그래서 new Ref를 만들어 주어야 한다.
		if(usedRef != null) {
			toClears.add(usedRef);
			Map<String, ApplicationClassLoaderHandleRef> toChecks = new HashMap<String, ApplicationClassLoaderHandleRef>();
			// 하나씩 검사를 해본다.
	
			// 일단 shared들중에
			logger.info("check sharedLoaders pool.");
			for (Entry<String, ApplicationClassLoaderHandleRef> entry : sharedLoaderRefs.entrySet()) {
				ApplicationClassLoaderHandleRef ref = entry.getValue();
				ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
				// 현재 사용하려고 하는 어플리케이션은 skip한다.
				if(nRef.getClassLoader().getApplicationName().equals(loader.getApplicationName())) {
					continue;
				}
				// toCheck만들기, 검사하는 놈의 참조를 toCheck에 등록시켜 놓고 뺐다 넣었다 하자.
				toChecks.clear();
				toChecks.putAll(sharedLoaderRefs);
				toChecks.putAll(isolatedLoaderRefs);
				traceLoaderReferences(ref, usedRef, toChecks, loader.getReferenceTos(), toUses, toClears, excludes);
			}
			
			// isolated들중에
			logger.info("check isolatedLoaders pool.");
			for (Entry<String, ApplicationClassLoaderHandleRef> entry : isolatedLoaderRefs.entrySet()) {
				ApplicationClassLoaderHandleRef ref = entry.getValue();
				ApplicationClassLoader loader = (ApplicationClassLoader) ref.getClassLoader();
				// 현재 사용하려고 하는 어플리케이션은 skip한다.
				if(nRef.getClassLoader().getApplicationName().equals(loader.getApplicationName())) {
					continue;
				}
				// toCheck만들기, 검사하는 놈의 참조를 toCheck에 등록시켜 놓고 뺐다 넣었다 하자.
				toChecks.clear();
				toChecks.putAll(sharedLoaderRefs);
				toChecks.putAll(isolatedLoaderRefs);
				traceLoaderReferences(ref, usedRef, toChecks, loader.getReferenceTos(), toUses, toClears, excludes);
			}
		}
		
		if(nRef != null) {
			toUses.add(nRef);
		}

		context[0] = toUses.toArray(new ApplicationClassLoaderHandleRef[toUses.size()]);
		context[1] = toClears.toArray(new ApplicationClassLoaderHandleRef[toClears.size()]);
		return context;
	}

	/**
	 * Here usedRef is the loader under test and checkFor is the loader being replaced, the reverse
	 * of the caller's naming. It returns true as soon as checkFor's name appears in the current
	 * referenceTos. Otherwise it follows each name, removing it from toChecks first, so a cycle
	 * such as X referencing Y and Y referencing X ends instead of recursing forever.
	 */
	private boolean traceLoaderReferences(ApplicationClassLoaderHandleRef usedRef, ApplicationClassLoaderHandleRef checkFor, Map<String, ApplicationClassLoaderHandleRef> toChecks,
			Set<String> referenceTos, Set<ApplicationClassLoaderHandleRef> toUses, Set<ApplicationClassLoaderHandleRef> toClears, Set<String> excludes) {
		
		ApplicationClassLoader usedLoader = (ApplicationClassLoader)usedRef.getClassLoader();
		if(referenceTos.contains(checkFor.getClassLoader().getApplicationName())) {
			// Returns true without adding anything, because an excluded application already has a
			// new loader.
			if(excludes.contains(usedLoader.getApplicationName())) {
				// 이미 새로 만들 놈이면 toUses에 넣지마라.
				return true;
			}
			// check for가 usedRef의 referenceTo에 포함되어 있고 새로운 Dao는 새로운 로더로 만들어야 하니 생성해서 toUses에 넣는다.
			toUses.add(newClassLoader(usedLoader.getApplicationName(), usedLoader.getFinder().getInitialUrls(), 
					usedLoader.getLocalApplicationClasspaths(), usedLoader.getDeleteTo(), usedLoader.getInstrument(), usedLoader.getListeners(), usedLoader.isShared(), usedLoader.getReferenceTos().toArray(new String[usedLoader.getReferenceTos().size()])));
			// The old loader is set not to delete files on destroy; its new loader was just built
			// from the same classpath and deleteTo.
			usedRef.getClassLoader().setDeleteOnDestroy(false);
			toClears.add(usedRef);
			logger.info("managed ClassLoader [{}/{}] for application [{}] will be refreshed.", usedLoader.getUUID(), usedLoader, usedLoader.getApplicationName());
			return true;
		}
		// Names that are not registered, or were already visited in this trace, give null from
		// remove and are skipped.
		for(String referenceTo : referenceTos) {
			ApplicationClassLoaderHandleRef toCheck = toChecks.remove(referenceTo);
			if(toCheck != null) {
				if(traceLoaderReferences(usedRef, checkFor, toChecks, ((ApplicationClassLoader)toCheck.getClassLoader()).getReferenceTos(), toUses, toClears, excludes)) {
					return true;
				}
			}
		}
		return false;
	}

	private ApplicationClassLoaderHandleRef newClassLoader(String applicationName, URL[] classpath, URL[] localApplicationPaths, File deleteTo, Instrument instrument,
			ApplicationClassLoaderListener[] listeners, boolean shared, String[] referenceTos) {
		// Each loader gets its own DefaultApplicationClassFinder over classpath, the parent loader
		// captured at construction, and the shared loaderLock.
		AbstractApplicationClassLoader loader = new ApplicationClassLoader(applicationName, new DefaultApplicationClassFinder(classpath), shared, deleteTo,
				referenceTos, instrument, this.parentLoader, loaderLock);
		loader.setInstrument(instrument);
		loader.setInstrumentableMetadataCachesize(instrumentableMetadataCachesize);
		loader.setClassTransformerMetadataCachesize(classTransformerMetadataCachesize);
		loader.setClassLoaderDelegate(classloaderDelegate);
		// nouseSnapshot true means deleteOnDestroy false, and the other way round.
		if(nouseSnapshot) {
			loader.setDeleteOnDestroy(false);
		} else {
			loader.setDeleteOnDestroy(true);
		}
		List<URL> apppaths = new ArrayList<URL>();
		// localApplicationPaths must not be null here; listeners may be null.
		apppaths.addAll(Arrays.asList(localApplicationPaths));
		loader.setLocalApplicationClasspaths(apppaths);
		if (listeners != null) {
			for (ApplicationClassLoaderListener listener : listeners) {
				loader.addListener(listener);
			}
		}
		// New loaders start pooled with POOLED status; remove, refresh and destroy later set them
		// unpooled and DIRTY.
		loader.setPooled(true);
		loader.setStatus(ClassLoaderStatus.POOLED);
		
		// Recorded only for the dump methods; the weak key does not keep the loader alive.
		synchronized (weakLoaders) {
			weakLoaders.put(loader, loader.toString());
		}
		
		// handle을 만들어준다.
		ApplicationClassLoaderHandleRef nref = ApplicationClassLoaderHandleRef.refInstance(new LoaderHandleReferent(ApplicationClassLoaderHandler.adapt(loader)));
		logger.info("ApplicationClassLoader [{}/{}] for {} application [{}] is created.", loader.getUUID(), loader, (shared ? "shared" : ""), applicationName);
		// Listeners are added before this event is published.
		loader.publishPostInitializeEvent(new ApplicationClassLoaderEvent(applicationName, shared, loader));
		return nref;
	}

	/**
	 * The JVM may call this when the manager becomes unreachable; it then destroys every loader
	 * still registered.
	 */
	@Override
	public void finalize() {
		destroy(true);
	}

	/**
	 * Drains both maps by removing each key from a snapshot, so a key removed meanwhile gives null
	 * and is skipped. Each loader is marked unpooled and DIRTY and its handle released; only with
	 * forced is loader.destroy() called, and only when not already destroyed. No lock is taken. A
	 * NilRefException from the handle is caught and ignored.
	 */
	public void destroy(boolean forced) {
		logger.info("ApplicationClassLoaderManager will be destoyed.");
		AbstractApplicationClassLoader loader = null;
		String[] names = sharedLoaderRefs.keySet().toArray(new String[sharedLoaderRefs.keySet().size()]);
		for (String name : names) {
			ClassLoaderRef ref = sharedLoaderRefs.remove(name);
			if (ref != null) {
				try {
					loader=null;
					try {
						loader = ref.getClassLoader();
						loader.setPooled(false);
						loader.setStatus(ClassLoaderStatus.DIRTY);
						ref.release();
						if(forced) {
							if(!loader.isDestroyed()) {
								loader.destroy();
							}
						}
					} catch(NilRefException ne) {
					}
				} catch (NilRefException e) {
					e.printStackTrace();
				}
			}
		}
		names = isolatedLoaderRefs.keySet().toArray(new String[isolatedLoaderRefs.keySet().size()]);
		for (String name : names) {
			ClassLoaderRef ref = isolatedLoaderRefs.remove(name);
			if (ref != null) {
				try {
					loader=null;
					try {
						loader = ref.getClassLoader();
						loader.setPooled(false);
						loader.setStatus(ClassLoaderStatus.DIRTY);
						ref.release();
						if(forced) {
							if(!loader.isDestroyed()) {
								loader.destroy();
							}
						}
					} catch(NilRefException ne) {
					}
				} catch (NilRefException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reports every loader still in the weak map. Keys are copied under the lock, and the loop
	 * then reads them without it. Null entries are counted as gc candidates instead of being
	 * printed.
	 */
	public StringBuffer dumpLoaders() {
		StringBuffer sb = new StringBuffer();
		
		AbstractApplicationClassLoader[] ldrs;
		synchronized (weakLoaders) {
			ldrs = weakLoaders.keySet().toArray(new AbstractApplicationClassLoader[weakLoaders.keySet().size()]);
		}
		int cnt = 0;
		int gcCandidates = 0;
		sb.append("\r\n#############################################################\r\n");
		sb.append("#\r\n");
		sb.append("#                                 dump ApplicationClassLoaders                                      \r\n");
		sb.append("#\r\n");
		sb.append("#############################################################\r\n");
		for(AbstractApplicationClassLoader ldr : ldrs) {
			if(ldr == null) {
				gcCandidates++;
				continue;
			}
			// The hex value from addressOf is only a label to tell loaders apart in the dump.
			String loaderAddress = Long.toHexString(addressOf(ldr));
			String ldrName;
			synchronized (weakLoaders) {
				ldrName = weakLoaders.get(ldr);
			}
			sb.append(ldrName +", 0x" + loaderAddress+ "\r\n");
			sb.append("uuid : "+ldr.getUUID()+"\r\n");
			sb.append("application : " + ldr.getApplicationName() + "\r\n");
			sb.append("pooled : " + ldr.isPooled() + "\r\n");
			sb.append("status : " + ldr.getStatus().statusName() + "\r\n");
			sb.append("dirty : " + ldr.isDirty() + "\r\n");
			sb.append("destroyed : " + ldr.isDestroyed() + "\r\n");
			sb.append("shared : " + ldr.isShared() + "\r\n");
			for(File deleteTo : ldr.getDeleteOnDestroy()) {
				sb.append("deleteOnDestroy path root : " + deleteTo.getAbsolutePath() + "\r\n");
			}
			// The creation time is printed both as the raw long and as a Date.
			sb.append("createdTime : " + ldr.getCreatedTime() + ", " + new Date(ldr.getCreatedTime()) + "\r\n");
			if(ldr.isDestroyed()) {
			sb.append("destroyedTime : " + ldr.getDestroyedTime() + "\r\n");
			}
			sb.append("----------------------------------------------------------------------\r\n");
			sb.append("\r\n");
			cnt++;
		}
		sb.append("----------------------------------------------------------------------\r\n");
		sb.append(" ApplicationClassLoader count= "+cnt+", gc candidates= " + gcCandidates + " \r\n");
		sb.append("----------------------------------------------------------------------\r\n");
		sb.append("#############################################################\r\n");
		return sb;
	}

	/**
	 * With destroyedOnly, only loaders already destroyed dump their loaded classes to path;
	 * otherwise every loader still in the weak map does.
	 */
	public void dumpLoadersToFile(String path, boolean destroyedOnly) {
		AbstractApplicationClassLoader[] ldrs;
		synchronized (weakLoaders) {
			ldrs = weakLoaders.keySet().toArray(new AbstractApplicationClassLoader[weakLoaders.keySet().size()]);
		}
		for(AbstractApplicationClassLoader ldr : ldrs) {
			if(ldr != null) {
				if(destroyedOnly) {
					if(ldr.isDestroyed()) {
						ldr.dumpLoadedClasses(path);
					}
				} else {
					ldr.dumpLoadedClasses(path);
				}
			}
		}
	}

	/**
	 * Finds a loader by the toString recorded when it was created; the first match dumps its
	 * classes to path and the method returns. No match does nothing.
	 */
	public void dumpLoaderToFIle(String loaderName, String path) {
		AbstractApplicationClassLoader[] ldrs;
		synchronized (weakLoaders) {
			ldrs = weakLoaders.keySet().toArray(new AbstractApplicationClassLoader[weakLoaders.keySet().size()]);
		}
		for(AbstractApplicationClassLoader ldr : ldrs) {
			if(ldr != null) {
				String ldrName;
				synchronized (weakLoaders) {
					ldrName = weakLoaders.get(ldr);
				}
				if(ldrName.equals(loaderName)) {
					ldr.dumpLoadedClasses(path);
					return;
				}
			}
		}
	}
	
}
