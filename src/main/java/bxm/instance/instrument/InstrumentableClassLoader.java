/*
 * Class loader that, for each requested name, asks an InstrumentTargetFilter for class file
 * transformers. It then delegates loading to an AbstractApplicationClassLoader, passing a
 * WeavingTransformer that bundles them, or null when none apply. loadClass never calls the
 * superclass implementation.
 */
package bxm.instance.instrument;

import bxm.common.util.Assert;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.classloading.instrument.WeavingTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentableClassLoader extends ClassLoader {

	private Logger logger = LoggerFactory.getLogger(InstrumentableClassLoader.class);
	
	private final AbstractApplicationClassLoader classLoader;

	private final InstrumentTargetFilter filter;

	public InstrumentableClassLoader(AbstractApplicationClassLoader classLoader,
			final InstrumentTargetFilter filter) {
		Assert.notNull(classLoader, "classloader can not be null.");
		Assert.notNull(filter, "instrumentable type filter can not be null.");
		this.classLoader = classLoader;
		this.filter = filter;
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		// A null or empty list from the filter means the class loads without weaving.
		List<ClassFileTransformer> transformers = filter.checkIfInstrumentable(name);
		if (transformers != null && transformers.size() > 0) {
			// A fresh WeavingTransformer is built on every call and filled in list order, so no
			// weaving state carries over between classes.
			WeavingTransformer weavingTranformer = new WeavingTransformer(classLoader);
			for (ClassFileTransformer classFileTransformer : transformers) {
				weavingTranformer.addTransformer(classFileTransformer);
			}
			logger.debug("instrumentable classloader[{}] will load class [{}] using transformers [{}].", new Object[]{this, name, weavingTranformer});
			return classLoader.loadClass(name, resolve, weavingTranformer);
		} else {
			logger.debug("instrumentable classloader[{}] will load class [{}] using transformers [{}].", new Object[]{this, name, null});
			return classLoader.loadClass(name, resolve, null);
		}
	}

}
