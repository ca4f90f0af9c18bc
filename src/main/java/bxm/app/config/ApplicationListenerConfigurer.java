/*
 * Creates InterceptorDefinition objects for lifecycle listeners, pre-processors and
 * post-processors. requiredType is instantiated with its no-argument constructor and filled with a
 * class name or a bean name, depending on the config type, plus an optional order.
 * ApplicationConfigurer calls it once per config entry.
 */
package bxm.app.config;

import bxm.InterceptorDefinition;
import bxm.common.instance.config.LifecycleListenerBeanType;
import bxm.common.instance.config.LifecycleListenerType;
import bxm.common.util.TypeUtils;
import bxm.instance.FrameworkInstance;
import bxm.instance.config.InstanceConfigurationException;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;

public class ApplicationListenerConfigurer extends AbstractApplicationConfigurer {

	private static final long serialVersionUID = 3279686953491352309L;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T configure(FrameworkInstance frmInstance, Object bindingConfig, Class<T> requiredType, ClassLoaderRef ref, boolean initialize) {
		if (!TypeUtils.isAssignable(InterceptorDefinition.class, requiredType)) {
			throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] " + "required type is [" + InterceptorDefinition.class.getName()
					+ "]");
		}
		// Type mismatches throw InstanceConfigurationException, while failures while building the
		// definition throw ApplicationConfigurationException.
		if (!(bindingConfig instanceof LifecycleListenerType) && !(bindingConfig instanceof LifecycleListenerBeanType)) {
			throw new InstanceConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "]  is not supported.");
		}

		if (bindingConfig instanceof LifecycleListenerType) {
			LifecycleListenerType conf = (LifecycleListenerType) bindingConfig;
			try {
				// Any failure here, including a missing no-argument constructor or a failed cast,
				// is wrapped in ApplicationConfigurationException.
				T instance = requiredType.newInstance();
				InterceptorDefinition listener = InterceptorDefinition.class.cast(instance);
				listener.setClassName(conf.getClassname());
				// Without a configured order the definition keeps its own default order.
				if (null != conf.getOrder()) {
					listener.setOrder(conf.getOrder());
				}
				return (T) listener;
			} catch (Throwable th) {
				throw new ApplicationConfigurationException(th.getMessage(), th);
			}
		} else if (bindingConfig instanceof LifecycleListenerBeanType) {
			LifecycleListenerBeanType conf = (LifecycleListenerBeanType) bindingConfig;
			try {
				T instance = requiredType.newInstance();
				InterceptorDefinition listener = InterceptorDefinition.class.cast(instance);
				listener.setBeanName(conf.getBean());
				if (null != conf.getOrder()) {
					listener.setOrder(conf.getOrder());
				}
				return (T) listener;
			} catch (Throwable th) {
				throw new ApplicationConfigurationException(th.getMessage(), th);
			}
		}

		throw new ApplicationConfigurationException("not supported bindconfig type [" + bindingConfig + "]");
	}

}
