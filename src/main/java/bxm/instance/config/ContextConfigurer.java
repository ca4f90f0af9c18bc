/*
 * Assembles a FrameworkInstanceContext from a ContextType configuration. Pre-processors,
 * post-processors and transaction synchronizations are each built by a fresh
 * LifecycleListenerConfigurer, added in configuration order, and then sorted by their order value.
 * The control parameter, the request settings and the exception-trace type filters are built by
 * the two inner configurers and by TypeFilterConfigurer. The initialize flag is passed unchanged
 * to every nested applyConfiguration call. Both inner configurers follow the same pattern: check
 * the required type, then the config class, then copy fields into a new object.
 */
package bxm.instance.config;

import bxm.InterceptorDefinition;
import bxm.common.instance.config.ContextType;
import bxm.common.instance.config.LifecycleListenerType;
import bxm.common.instance.config.TypeFilterType;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.instance.context.FrameworkInstanceContext;
import bxm.instance.context.InstanceContext;
import bxm.instance.context.InstanceControlParameters;
import bxm.instance.context.InstancePostProcessor;
import bxm.instance.context.InstancePreProcessor;
import bxm.instance.context.InstanceRequestType;
import bxm.instance.context.TransactionSynchronizationProcessor;
import bxm.instance.filter.TypeFilterDefinition;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContextConfigurer  extends InstanceConfigurer {
	private static final long serialVersionUID = 6259309759584563046L;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {
		if(!TypeUtils.isAssignable(InstanceContext.class, requiredType)) {
			throw new InstanceConfigurationException("not supported type ["+requiredType.getName()+"] "
					+"required type is ["+InstanceContext.class.getName()+"]");
		}
		if(!(bindingConfig instanceof ContextType)) {
			throw new InstanceConfigurationException("requested binding config object ["+bindingConfig.getClass().getName() +"]" +" " +" is not supported.");
		}
		
		ContextType conf = (ContextType) bindingConfig;
		
		FrameworkInstanceContext context = new FrameworkInstanceContext();
		// The forced timeout is set only when configured, with negative values clamped to zero:
		// -500 becomes 0, and 3000 stays 3000.
		if(conf.getForcedTimeout() != null) {
			context.setForcedTimeout(Math.max(conf.getForcedTimeout().longValue(), 0L));
		}
		List<LifecycleListenerType> processors = conf.getPreprocessor();
		for(LifecycleListenerType processorConf : processors) {
			// Each entry is built as an InstancePreProcessor by its own
			// LifecycleListenerConfigurer instance.
			InstancePreProcessor processor = new LifecycleListenerConfigurer().applyConfiguration(processorConf, InstancePreProcessor.class, initialize);
			context.addPreProcessor(processor);
		}
		// Sorting runs after all entries are added, so the final order follows getOrder rather
		// than file order. Collections.sort is stable, so entries with equal orders keep their
		// file order. The list the context returns is sorted in place.
		sortListeners(context.getPreProcessors());
		processors = conf.getPostprocessor();
		for(LifecycleListenerType processorConf : processors) {
			InstancePostProcessor processor = new LifecycleListenerConfigurer().applyConfiguration(processorConf, InstancePostProcessor.class, initialize);
			context.addPostProcessor(processor);
		}
		sortListeners(context.getPostProcessors());
		// The control parameter element is converted by the inner ControlParameterConfigurer,
		// which copies only its class name.
		context.setControlParameters((InstanceControlParameters) 
				new ControlParameterConfigurer().applyConfiguration(conf.getControlParameter(), InstanceControlParameters.class, initialize));
		processors = conf.getTransactionSynchronization();
		for(LifecycleListenerType processorConf : processors) {
			TransactionSynchronizationProcessor synchronization = new LifecycleListenerConfigurer().applyConfiguration(processorConf, TransactionSynchronizationProcessor.class, initialize);
			context.addTransactionSynchronization(synchronization);
		}
		sortListeners(context.getTransactionSynchronizations());
		String[] rollbackforNames;
		// Rollback exception names arrive as one text block that is split on the platform line
		// separator, one name per line. The list is set only when at least one token results, so
		// an absent or blank value leaves the context untouched.
		if(StringUtils.hasText(conf.getTransactionRollbackfors())) {
			rollbackforNames = StringUtils.tokenizeToStringArray(
	                  conf.getTransactionRollbackfors(), System.getProperty("line.separator"));
			if(rollbackforNames != null && rollbackforNames.length > 0) {
				context.setRollbackForNames(Arrays.asList(rollbackforNames));
			}
		}
		String[] norollbackForNames;
		// No-rollback names follow the same one-per-line splitting and the same skip rule.
		if(StringUtils.hasText(conf.getTransactionNorollbackfors())) {
			norollbackForNames = StringUtils.tokenizeToStringArray(
	                  conf.getTransactionNorollbackfors(), System.getProperty("line.separator"));
			if(norollbackForNames != null && norollbackForNames.length > 0) {
				context.setNoRollbackForNames(Arrays.asList(norollbackForNames));
			}
		}
		context.setRequestType(new RequestConfigurer().applyConfiguration(conf.getRequest(), InstanceRequestType.class, initialize));
		// The mere presence of an exceptionTrace element switches element tracing on, even when it
		// lists no type filters. Each listed filter is converted and added in order.
		if(conf.getExceptionTrace() != null) {
			context.setExceptionElementTrace(true);
			List<TypeFilterType> filterConfs = conf.getExceptionTrace().getTypefilter();
			for(TypeFilterType typeFilterConf : filterConfs) {
				context.addExceptionTraceTypeFilter(
						new TypeFilterConfigurer().applyConfiguration(
								typeFilterConf, TypeFilterDefinition.class, initialize));
			}
		}
		return (T) context;
	}

	/**
	 * Orders entries ascending by getOrder through subtraction, so order 1 comes before order 5.
	 * Used for all three listener lists.
	 */
	private void sortListeners(List<InterceptorDefinition> listeners) {
		Collections.sort(listeners, new Comparator<InterceptorDefinition>(){
			@Override
			public int compare(InterceptorDefinition one, InterceptorDefinition two) {
				return one.getOrder() - two.getOrder();
			}
		});
	}

	/**
	 * Inner configurer whose only output is an InstanceControlParameters carrying the configured
	 * class name.
	 */
	class ControlParameterConfigurer extends InstanceConfigurer {

		private static final long serialVersionUID = -2997356030696361716L;

		@Override
		public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {
			if(!TypeUtils.isAssignable(InstanceControlParameters.class, requiredType)) {
				throw new InstanceConfigurationException("not supported type ["+requiredType.getName()+"] "
						+"required type is ["+InstanceControlParameters.class.getName()+"]");
			}
			if(!(bindingConfig instanceof ContextType.ControlParameter)) {
				throw new InstanceConfigurationException("requested binding config object ["+bindingConfig.getClass().getName() +"]" +" " +" is not supported.");
			}
			
			ContextType.ControlParameter conf = (ContextType.ControlParameter) bindingConfig;
			
			InstanceControlParameters params = new InstanceControlParameters();
			
			params.setClassName(conf.getClassname());
			
			return (T) params;
		}
	}	
	
	/**
	 * Inner configurer producing an InstanceRequestType. The header, image-logging, resolver and
	 * trace settings are copied unconditionally, while the three optional class names below are
	 * copied only when non-blank.
	 */
	class RequestConfigurer extends InstanceConfigurer {

		private static final long serialVersionUID = 506369656851042570L;

		@Override
		public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize) {
			if(!TypeUtils.isAssignable(InstanceRequestType.class, requiredType)) {
				throw new InstanceConfigurationException("not supported type ["+requiredType.getName()+"] "
						+"required type is ["+FrameworkInstanceContext.class.getName()+"]");
			}
			if(!(bindingConfig instanceof ContextType.Request)) {
				throw new InstanceConfigurationException("requested binding config object ["+bindingConfig.getClass().getName() +"]" +" " +" is not supported.");
			}
			
			ContextType.Request conf = (ContextType.Request) bindingConfig;
			
			InstanceRequestType request = new InstanceRequestType();
			request.setHeaderClassName(conf.getHeaderClassname());
			request.setImageLogging(conf.isImagelogging());
			request.setRequestResolverClassName(conf.getRequestResolverClassname());
			request.setResponseResolverClassName(conf.getResponseResolverClassname());
			request.setRequestTraceClassName(conf.getRequestTraceClassname());
			// Skipping blank values leaves whatever InstanceRequestType already holds for these
			// three properties, instead of overwriting it with an empty name.
			if(StringUtils.hasText(conf.getInterceptorClassname())) {
				request.setRequestInterceptorClassName(conf.getInterceptorClassname());
			}
			
			if(StringUtils.hasText(conf.getServiceExecutorInterceptorClassname())) {
				request.setServiceExecutorInterceptorClassName(conf.getServiceExecutorInterceptorClassname());
			}
			
			if(StringUtils.hasText(conf.getExceptionResolverClassname())) {
				request.setExceptionResolverClassName(conf.getExceptionResolverClassname());
			}
			
			return (T) request;
		}
	}	
}
