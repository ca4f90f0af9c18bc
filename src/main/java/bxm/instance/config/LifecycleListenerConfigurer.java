/*
 * Builds a listener definition from a lifecycle-listener configuration element. It checks that the
 * requested type can be assigned to InterceptorDefinition and that the config is a
 * LifecycleListenerType. It then creates the requested type through its no-argument constructor
 * and copies in the class name and, if given, the order.
 */
package bxm.instance.config;

import bxm.InterceptorDefinition;
import bxm.common.instance.config.LifecycleListenerType;
import bxm.common.util.TypeUtils;

/**
 * LifecycleListenerのコンフィグレーション情報bxm.common.instance.config.LifecycleListenerTypeを
 * パーズし、適切な実装オブジェクトを生成します。
 */
public class LifecycleListenerConfigurer extends InstanceConfigurer
{

    private static final long serialVersionUID = 6008328953337707193L;

    /**
    *  @see bxm.instance.config.InstanceConfigurer#configure(Object, Class, boolean)
    */
    @SuppressWarnings("unchecked")
    public <T> T configure(final Object bindingConfig, final Class<T> requiredType, boolean initialize) {
        // The requested type must be InterceptorDefinition or a subtype; the cast on the created
        // instance depends on this check.
        if ( !TypeUtils.isAssignable(InterceptorDefinition.class, requiredType)) {
            throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
                    + "required type is [" + InterceptorDefinition.class.getName() + "]");
        }

        if ( !(bindingConfig instanceof LifecycleListenerType)) {
            throw new InstanceConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "]  is not supported.");
        }

        LifecycleListenerType listenerConf = (LifecycleListenerType)bindingConfig;
        InterceptorDefinition listener = null;

        try {
            // first, create instance.
            T instance = requiredType.newInstance();
            listener = InterceptorDefinition.class.cast(instance);

            // classname injection
            listener.setClassName(listenerConf.getClassname());

            // When the order is absent, the instance keeps whatever order its own constructor set.
            if (null != listenerConf.getOrder()) {
                listener.setOrder(listenerConf.getOrder());
            }

            return (T)listener;

        } catch (Throwable th) {
            // Any failure while creating or filling the instance, including a missing no-argument
            // constructor, is wrapped so callers only see InstanceConfigurationException.
            throw new InstanceConfigurationException(th.getMessage(), th);
        }
    }

}
