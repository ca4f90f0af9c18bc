/*
 * Builds an ApplicationInstrumentation from an InstrumentType element. The inner
 * TransformerConfigurer turns each transformer element into an InstrumentationTransformer with its
 * class name, order and type filters, each filter built by TypeFilterConfigurer. The outer
 * configure adds the transformers in document order, then sorts them by ascending order. Both
 * configure methods check the requested type and the config class before building, and with
 * initialize true each transformer and filter passes through applyConfiguration's initialization.
 */
package bxm.instance.config;

import bxm.common.instance.config.InstrumentType;
import bxm.common.instance.config.TypeFilterType;
import bxm.common.util.TypeUtils;
import bxm.instance.filter.TypeFilterDefinition;
import bxm.instance.instrument.ApplicationInstrumentation;
import bxm.instance.instrument.Instrument;
import bxm.instance.instrument.InstrumentationTransformer;
import bxm.instance.instrument.Transformer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstrumentConfigurer extends InstanceConfigurer {

	private static final long serialVersionUID = -3146682372816358043L;
	
	@Override
	public <T> T configure(final Object bindingConfig, final Class<T> requiredType, final boolean initialize){

		// Rejects a requested type that TypeUtils.isAssignable does not match against Instrument.
		if (!TypeUtils.isAssignable(Instrument.class, requiredType)){
			throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
					+ "required type is [" + Instrument.class.getName() + "]");
		}

		// The config must be an InstrumentType; any other class is rejected with its class name.
		if (!(bindingConfig instanceof InstrumentType)) {
			throw new InstanceConfigurationException("requested binding config object ["
					+ bindingConfig.getClass().getName() + "]  is not supported.");
		}

		InstrumentType insConfig = (InstrumentType)bindingConfig;
		ApplicationInstrumentation instrument = new ApplicationInstrumentation();
		// Each transformer element goes through applyConfiguration, so it is initialized when
		// initialize is true before being added.
		List<InstrumentType.Transformer> tranformConfs = insConfig.getTransformer();
		for (InstrumentType.Transformer transformConf : tranformConfs){
			InstrumentationTransformer transformer = new TransformerConfigurer().applyConfiguration(transformConf,
					InstrumentationTransformer.class, initialize);
			instrument.addTransformer(transformer);
		}
		
		// Sorts the list returned by getTransformers by ascending order, e.g. orders 3, 1, 2
		// become 1, 2, 3.
		Collections.sort(instrument.getTransformers(), new Comparator<Transformer>(){
			@Override
			public int compare(final Transformer one, final Transformer two){
				return one.getOrder() - two.getOrder();
			}
		});

		return (T) instrument;
	}
	
	/**
	 * Inner class, so each instance is tied to an enclosing InstrumentConfigurer.
	 */
	class TransformerConfigurer extends InstanceConfigurer {

		private static final long serialVersionUID = -8022764908404450629L;
		
		@Override
		public <T> T configure(final Object bindingConfig, final Class<T> requiredType, final boolean initialize){
			
			if (!TypeUtils.isAssignable(Transformer.class, requiredType)){
				throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
						+ "required type is [" + Transformer.class.getName() + "]");
			}

			if (!(bindingConfig instanceof InstrumentType.Transformer)) {
				throw new InstanceConfigurationException("requested binding config object ["
						+ bindingConfig.getClass().getName() + "]  is not supported.");
			}

			// The class name and order are copied as given; the order drives the outer sort.
			InstrumentType.Transformer transformerConf = (InstrumentType.Transformer) bindingConfig;
			InstrumentationTransformer transformer = new InstrumentationTransformer();
			transformer.setClassName(transformerConf.getClassname());
			transformer.setOrder(transformerConf.getOrder());
			List<TypeFilterType> filterConfs = transformerConf.getTypefilter();
			// Type filters are added in document order with no sorting.
			for (TypeFilterType typeFilterConf : filterConfs){
				TypeFilterDefinition filter = new TypeFilterConfigurer().applyConfiguration(typeFilterConf,
						TypeFilterDefinition.class, initialize);
				transformer.addTypeFilter(filter);
			}
		
			return (T) transformer;
		}

	}

}
