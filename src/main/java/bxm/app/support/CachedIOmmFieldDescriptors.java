/*
 * Supplies per-class field descriptors, keyed by class name, from one static synchronized map
 * shared by every instance. A lookup first asks the application's own field properties. On a miss
 * it reads the class bytes through the application's resource loader and runs an ASM visitor over
 * them, which writes back into the shared map through setFieldDescriptor(s), and the fresh entry
 * is returned. clearFieldDescriptions empties the map for all instances.
 */
package bxm.app.support;

import bxm.app.Application;
import bxm.common.util.ClassUtils;
import bxm.container.ApplicationContextTrace;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloading.instrument.ClassResourceReader;
import bxm.request.support.IOmmFieldProperties;
import bxm.request.support.IOmmFieldType;
import bxm.request.support.IOmmTypeClassVisitor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedIOmmFieldDescriptors implements IOmmFieldProperties {
	
	private Logger logger = LoggerFactory.getLogger(CachedIOmmFieldDescriptors.class);
	/**
	 * Each single map call locks the map itself, and getFieldDescriptors also locks it around its
	 * parse, so a compound sequence there runs as one step.
	 */
	private static final Map<String, Map<String, IOmmFieldType>> iommFieldDescriptorsCache = Collections.synchronizedMap(new HashMap<String, Map<String,IOmmFieldType>>());
	
	public static void clearFieldDescriptions() {
		iommFieldDescriptorsCache.clear();
	}

	@Override
	public Map<String, IOmmFieldType> getFieldDescriptors(String className) {
		Application currentApplication = ApplicationContextTrace.getCurrentApplication();
		if (currentApplication == null) {
			return null;
		}
		return this.getFieldDescriptors(className, currentApplication);
	}

	public Map<String, IOmmFieldType> getFieldDescriptors(String className, Application application) {
		Application currentApplication = application;
		if (currentApplication == null) {
			return null;
		}
		
		ClassLoaderRef loaderRef = currentApplication.getClassLoaderRef();
		
		Map<String, IOmmFieldType> iommFieldDescriptors = null;
		// The application's own descriptors win, and on this path nothing is written to the shared
		// map.
		if ((iommFieldDescriptors = currentApplication.getIommFieldProperties().getFieldDescriptors(className)) != null) {
			return iommFieldDescriptors;
		}
		
		// Builds a classpath: resource name ending in .class from the class name, resolved through
		// the application's resource loader.
		String resourceName = "classpath:" + ClassUtils.convertClassNameToResourcePath(className) + ".class";
		logger.debug("load iomm field description from class bytes for [{}].", resourceName);
		
		// Holding the map's monitor across remove, parse and get keeps other threads from changing
		// this class's entry in between. The visitor's own map calls on this thread re-enter the
		// monitor, which Java allows.
		synchronized (iommFieldDescriptorsCache) {
		try {
			byte []classbytes = ClassResourceReader.readClassResource(loaderRef.getResourceLoader().getResource(resourceName).getInputStream());
			// A class file begins with a 4-byte magic number and 4 bytes of version, so fewer than
			// 8 bytes cannot be parsed. This turns that case into an IOException that is caught
			// below.
			if (classbytes.length < 8) {
				throw new IOException("insufficient class bytes length.");
			}
			ClassReader clsReader = new ClassReader(classbytes);
			// Dropping the old entry makes the first setFieldDescriptor create a new map instead
			// of adding to stale fields.
			iommFieldDescriptorsCache.remove(className);
			// the visitor fills this cache through setFieldDescriptor(s)
			clsReader.accept(new IOmmTypeClassVisitor(loaderRef.getResourceLoader(), this, null), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		} catch (Throwable th) {
			logger.warn("can not prepare IOmmFieldDescriptor for [{}]", className, th);
			return null;
		}

		// Can be null if the visitor recorded no descriptors for this class.
		return iommFieldDescriptorsCache.get(className);
		}
	}
	
	@Override
	public void addReferenceIOmmFieldProperties(
			IOmmFieldProperties properties) { }
	
	@Override
	public void setFieldDescriptors(String className,
			Map<String, IOmmFieldType> descriptors) {
		// Replaces any earlier descriptors for the class as a whole.
		iommFieldDescriptorsCache.put(className, descriptors);
	}

	@Override
	public boolean hasFieldDescriptors(String className) {
		return iommFieldDescriptorsCache.containsKey(className);
	}

	@Override
	public void setFieldDescriptor(String className, String name,
			IOmmFieldType typeDescriptor) {
		// The get and put are separate map calls. The first field of a class starts a
		// LinkedHashMap, so fields keep the order in which they were added.
		Map<String, IOmmFieldType> descriptors = iommFieldDescriptorsCache.get(className);
		if (descriptors != null) {
			descriptors.put(name, typeDescriptor);
		} else {
			descriptors = new LinkedHashMap<String, IOmmFieldType>();
			descriptors.put(name, typeDescriptor);
			iommFieldDescriptorsCache.put(className, descriptors);
		}
	}

	@Override
	public IOmmFieldType getFieldDescriptor(String className, String name) {
		Map<String, IOmmFieldType> descs = null;
		// Returns null both for a class with no cached entry and for an unknown field name.
		if ((descs = iommFieldDescriptorsCache.get(className)) != null) {
			return descs.get(name);
		}
		return null;
	}

	@Override
	public Set<String> getFieldNames(String className) {
		Map<String, IOmmFieldType> descs = null;
		if ((descs = iommFieldDescriptorsCache.get(className)) != null) {
			// Returns the cached map's live key set, so later changes to that class's descriptors
			// show through it.
			return descs.keySet();
		}
		return null;
	}
 
}
