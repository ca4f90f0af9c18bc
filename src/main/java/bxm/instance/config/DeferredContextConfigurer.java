/*
 * Builds a DeferredContext from a DeferredServiceExecutorType binding config, after checking that
 * the requested type and the config object are supported. Each configured deferred service becomes
 * one DeferredContextService, filled field by field and added in config order to the context's
 * service list.
 */
package bxm.instance.config;

import bxm.common.instance.config.DeferredServiceExecutorType;
import bxm.common.util.TypeUtils;
import bxm.deferred.DeferredContext;
import bxm.deferred.DeferredContextService;
import bxm.deferred.ShutdownMode;

import java.util.List;

/**
 * DeferredContextの生成.
 */
public class DeferredContextConfigurer extends InstanceConfigurer
{
	private static final long serialVersionUID = -7949746103352699630L;

    @Override
    public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize)
    {
        if (!TypeUtils.isAssignable(DeferredContext.class, requiredType)) {
            throw new InstanceConfigurationException("not supported type ["
            		+ requiredType.getName() + "] "
            		+ "required type is ["
            		+ DeferredContext.class.getName() + "]");
        }

        if (!(bindingConfig instanceof DeferredServiceExecutorType)) {
            throw new InstanceConfigurationException("requested binding config object ["
            		+ bindingConfig.getClass().getName() + "]  is not supported.");
        }
        
        final DeferredServiceExecutorType conf = (DeferredServiceExecutorType)bindingConfig;
        final DeferredContext dctx = new DeferredContext();
        
        // The config must carry a deferred-services section; each entry's application, bean, pool,
        // queue, rake interval and no-data-wait settings are copied without defaults or range
        // checks.
        final List<DeferredServiceExecutorType.DeferredServices.DeferredService> dsvcs = conf.getDeferredServices().getDeferredService();
        for (DeferredServiceExecutorType.DeferredServices.DeferredService dsvc : dsvcs) {
            
            final DeferredContextService dcontextSvc = new DeferredContextService();
            dcontextSvc.setApplicationName(dsvc.getApplication());
            dcontextSvc.setBeanName(dsvc.getBean());
            dcontextSvc.setMaxWorkerPoolSize(dsvc.getMaxWorkerpoolSize());
            dcontextSvc.setMaxQueueSize(dsvc.getMaxQueueSize());
            dcontextSvc.setRakeInterval(dsvc.getRakeInterval());
            dcontextSvc.setNodataWait(dsvc.isNodataWait());
            // A shutdown mode is set only when configured, by matching the config value text
            // exactly against a ShutdownMode constant name; a text with no match makes
            // Enum.valueOf throw IllegalArgumentException.
            if (dsvc.getShutdownMode() != null) {
                dcontextSvc.setShutdownMode(Enum.valueOf(
                		ShutdownMode.class, dsvc.getShutdownMode().value()
                ));
            }
            dctx.getDeferredContextServices().add(dcontextSvc);
        }

        return (T)dctx;
    }

}
