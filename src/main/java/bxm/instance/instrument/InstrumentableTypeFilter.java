/*
 * Keeps registered class file transformers, each with the include and exclude filters built from
 * its configuration, and answers which of them apply to a class name. applyTransformer builds
 * entries from an Instrument's Transformer configurations, and removeTransformer drops them; both
 * match configurations by object identity. checkIfInstrumentableClass reads class metadata through
 * the loader's resource loader and runs each entry's filters, caching the names that get no
 * transformer.
 */
package bxm.instance.instrument;

import bxm.instance.config.TypeFilterExp;
import bxm.instance.filter.AnnotationTypeFilter;
import bxm.instance.filter.AspectJTypeFilter;
import bxm.instance.filter.AssignableTypeFilter;
import bxm.instance.filter.RegexPatternTypeFilter;
import bxm.instance.filter.TypeFilter;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.support.ITypeFilter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.instrument.ClassFileTransformer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Filter used to select the instrumentable types applied by {@link ClassFileTransformer}.<br>
 * For strategy similar to TypeFilter.
 *
 */
public class InstrumentableTypeFilter {

	private final List<TransformerHolder> transformers = new LinkedList<TransformerHolder>();

	/**
	 * Names already answered with no transformer or with a read failure; a hit here returns an
	 * empty list without reading metadata.
	 */
	private final Set<String> knownNotInstrumentables = Collections.synchronizedSet(new HashSet<String>());

	private final AbstractApplicationClassLoader classLoader;

	public InstrumentableTypeFilter(AbstractApplicationClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@SuppressWarnings("unchecked")
	public void applyTransformer(Instrument instrument) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		for (Transformer transformer : instrument.getTransformers()) {
			boolean skip = false;
			// Compares by identity against a snapshot, so applying the same Transformer instance
			// twice registers it once, while an equal but distinct instance is added again.
			TransformerHolder[] holders = transformers.toArray(new TransformerHolder[transformers.size()]);
			for (TransformerHolder holder : holders) {
				if (holder.transformerConf == transformer) {
					skip = true;
					break;
				}
			}
			if (skip) {
				continue;
			}

			List<TypeFilter> infilters = new LinkedList<TypeFilter>();
			List<TypeFilter> exfilters = new LinkedList<TypeFilter>();
			TypeFilter filter = null;
			for (ITypeFilter filterConf : transformer.getTypeFilters()) {
				filter = null;
				// ANNOTATION and ASSIGNABLE load the named class through the application class
				// loader and can throw ClassNotFoundException. A type that matches none of the
				// four branches leaves filter null, and the setting is ignored.
				if (TypeFilterExp.Type.ANNOTATION == filterConf.getType()) {
					filter = new AnnotationTypeFilter((Class<? extends Annotation>) classLoader
							.loadClass(filterConf.getExpression()));
				} else if (TypeFilterExp.Type.ASPECTJ == filterConf.getType()) {
					filter = new AspectJTypeFilter(filterConf.getExpression(), classLoader);
				} else if (TypeFilterExp.Type.ASSIGNABLE == filterConf.getType()) {
					filter = new AssignableTypeFilter(classLoader.loadClass(filterConf.getExpression()));
				} else if (TypeFilterExp.Type.REGEX == filterConf.getType()) {
					filter = new RegexPatternTypeFilter(Pattern.compile(filterConf.getExpression()));
				}
				if (filter != null) {
					if (TypeFilterExp.Rule.INCLUDE == filterConf.getRule()) {
						infilters.add(filter);
					} else if (TypeFilterExp.Rule.EXCLUDE == filterConf.getRule()) {
						exfilters.add(filter);
					}
				}
			}
			String transformerClassName = transformer.getClassName();
			// Instantiated through its no-argument constructor. If this throws, no holder is added
			// for this transformer, but holders added earlier in the same call stay registered.
			ClassFileTransformer classFileTransformer = (ClassFileTransformer) classLoader.loadClass(
					transformerClassName).newInstance();
			TransformerHolder holder = new TransformerHolder(transformer, classFileTransformer, infilters, exfilters);
			transformers.add(holder);
		}
	}

	public void removeTransformer(Instrument instrument) {
		TransformerHolder[] holders = transformers.toArray(new TransformerHolder[transformers.size()]);
		// Loops over a snapshot, so removing from the live list does not disturb the iteration.
		for (TransformerHolder holder : holders) {
			for (Transformer transformer : instrument.getTransformers()) {
				if (holder.transformerConf == transformer) {
					transformers.remove(holder);
				}
			}
		}
	}

	public List<ClassFileTransformer> checkIfInstrumentableClass(String name) {
		List<ClassFileTransformer> tns = new LinkedList<ClassFileTransformer>();
		// With nothing registered, every name gets an empty list and nothing is cached.
		if (transformers.size() <= 0) {
			return tns;
		}
		try {
			if (knownNotInstrumentables.contains(name)) {
				return tns;
			}
			MetadataReader metadataReader = classLoader.getResourceLoader().readMetadataReaderOnce(name);
			for (TransformerHolder transformerHolder : transformers) {
				boolean skip = false;
				// One matching exclude filter skips this transformer, whatever its include filters
				// say.
				for (TypeFilter exFilter : transformerHolder.getExcludeTypeFilters()) {
					if (exFilter.match(metadataReader, classLoader.getResourceLoader())) {
						skip = true;
						break;
					}
				}
				if (skip) {
					continue;
				}
				// One matching include filter adds the transformer once, so an entry with no
				// include filters never applies. Example: include REGEX A.* with exclude REGEX
				// .*Test gives the name AB the transformer but not ATest.
				for (TypeFilter inFilter : transformerHolder.getIncludeTypeFilters()) {
					if (inFilter.match(metadataReader, classLoader.getResourceLoader())) {
						tns.add(transformerHolder.getTransformer());
						break;
					}
				}
			}
		} catch (IOException e) {
			// A failed metadata read caches the name and returns null rather than an empty list,
			// so callers must handle both.
			knownNotInstrumentables.add(name);
			return null;
		}

		if (tns.size() == 0) {
			knownNotInstrumentables.add(name);
		}

		return tns;
	}

	/**
	 * Pairs a Transformer configuration, kept for identity checks, with its created transformer
	 * and its filter lists.
	 */
	private class TransformerHolder {
		private Transformer transformerConf;

		private List<TypeFilter> includeFilters = new LinkedList<TypeFilter>();

		private List<TypeFilter> excludeFilters = new LinkedList<TypeFilter>();

		private final ClassFileTransformer transformer;

		TransformerHolder(Transformer transformerConf, ClassFileTransformer transformer,
				List<TypeFilter> includeFilters, List<TypeFilter> excludeFilters) {
			this.transformerConf = transformerConf;
			this.transformer = transformer;
			this.includeFilters = includeFilters;
			this.excludeFilters = excludeFilters;
		}

		List<TypeFilter> getIncludeTypeFilters() {
			return this.includeFilters;
		}

		List<TypeFilter> getExcludeTypeFilters() {
			return this.excludeFilters;
		}

		ClassFileTransformer getTransformer() {
			return transformer;
		}
	}

}
