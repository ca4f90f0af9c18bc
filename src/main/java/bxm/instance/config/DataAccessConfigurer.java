/*
 * Converts a DataAccessType binding config into a new DataAccessContext, after checking that the
 * requested type and the config object are supported. Each optional setting is copied only when
 * present, so absent ones leave the context's initial values. Three-state flags pass through only
 * on an explicit TRUE or FALSE, and numeric limits are clamped at zero. Injector, wrapper and
 * handler entries carry only class names, while the connection logger class is loaded right away.
 * Forced SQL logging can also be turned on by a system property when running in a batch context.
 */
package bxm.instance.config;

import bxm.common.instance.config.DataAccessType;
import bxm.common.instance.config.DefaultableBoolean;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.container.LApplicationContext;
import bxm.instance.das.ConnectionLoggerDef;
import bxm.instance.das.ConnectionWrapper;
import bxm.instance.das.DWHandler;
import bxm.instance.das.DataAccessContext;
import bxm.instance.das.IOHandler;
import bxm.instance.das.QueryInjector;
import bxm.instance.das.TypeHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DasConfigの変換.
 */
public class DataAccessConfigurer extends InstanceConfigurer
{
	private static final long serialVersionUID = 5726003262628437589L;
	
	/**
	 * System property read as a boolean to force SQL logging in a batch context when the config
	 * itself does not force it.
	 */
	private static final String JOB_SQL_LOGGING = "logging.job.sql";

    @Override
    @SuppressWarnings("unchecked")
    public <T> T configure(Object bindingConfig, Class<T> requiredType, boolean initialize)
    {
        // Rejects a requested type that fails the DataAccessContext assignability check before any
        // config is read, using the same exception type as the config check below.
        if (!TypeUtils.isAssignable(DataAccessContext.class, requiredType)) {
            throw new InstanceConfigurationException("not supported type ["
            		+ requiredType.getName() + "] "
            		+ "required type is ["
            		+ DataAccessContext.class.getName() + "]");
        }

        if (!(bindingConfig instanceof DataAccessType)) {
            throw new InstanceConfigurationException("requested binding config object ["
            		+ bindingConfig.getClass().getName() + "]  is not supported.");
        }
        
        final DataAccessType conf = (DataAccessType)bindingConfig;
        final DataAccessContext dsCtx = new DataAccessContext();

        // Only an explicit TRUE or FALSE is mapped; any other DefaultableBoolean value leaves the
        // context's initial setting unchanged, and the same pattern repeats for the monitor,
        // identify and Oracle module flags.
        if (conf.getTraceInject() != null) {
            final DefaultableBoolean trace = conf.getTraceInject();
            if (DefaultableBoolean.TRUE == trace) {
            	dsCtx.setTraceInject(DataAccessTraceInject.TRUE);
            } else if (DefaultableBoolean.FALSE == trace) {
            	dsCtx.setTraceInject(DataAccessTraceInject.FALSE);
            }
        }

        if (conf.getMonitorInject() != null) {
            final DefaultableBoolean monitor = conf.getMonitorInject();
            if (DefaultableBoolean.TRUE == monitor) {
            	dsCtx.setMonitorInject(DataAccessMonitorInject.TRUE);
            } else if (DefaultableBoolean.FALSE == monitor) {
            	dsCtx.setMonitorInject(DataAccessMonitorInject.FALSE);
            }
        }
        
        if (conf.getMonitorText() != null) {
        	dsCtx.setMonitorText(conf.getMonitorText());
        }

        if (conf.getIdentifyInject() != null) {
            final DefaultableBoolean identify = conf.getIdentifyInject();
            if (DefaultableBoolean.TRUE == identify) {
            	dsCtx.setIdentifyInject(DataAccessIdentifyInject.TRUE);
            } else if (DefaultableBoolean.FALSE == identify) {
            	dsCtx.setIdentifyInject(DataAccessIdentifyInject.FALSE);
            }
        }
        
        if (conf.getIdentifierPrefix() != null) {
        	dsCtx.setIdentifierPrefix(conf.getIdentifierPrefix());
        }
        
        if (conf.getIdentifierSuffix() != null) {
        	dsCtx.setIdentifierSuffix(conf.getIdentifierSuffix());
        }
        
        if (conf.getOracleSetmodule() != null) {
            final DefaultableBoolean setModule = conf.getOracleSetmodule();
            if (DefaultableBoolean.TRUE == setModule) {
            	dsCtx.setOracleSetMudule(OracleSetModule.TRUE);
            } else if (DefaultableBoolean.FALSE == setModule) {
            	dsCtx.setOracleSetMudule(OracleSetModule.FALSE);
            }
        }
        
        if (conf.getOracleClearmodule() != null) {
            final DefaultableBoolean clearModule = conf.getOracleClearmodule();
            if (DefaultableBoolean.TRUE == clearModule) {
            	dsCtx.setOracleClearModule(OracleClearModule.TRUE);
            } else if (DefaultableBoolean.FALSE == clearModule) {
            	dsCtx.setOracleClearModule(OracleClearModule.FALSE);
            }
        }

        // Negative limits are clamped to zero, e.g. -5 becomes 0 while 500 stays 500; the fetch
        // sizes below follow the same rule.
        if (conf.getMaxResultset() != null) {
            dsCtx.setMaxResultSet(
            		Math.max(conf.getMaxResultset().intValue(), 0));
        }

        // Only the configured class name is stored; no class is loaded here for the injector,
        // wrapper, DW or IO handlers, unlike the connection logger below.
        final DataAccessType.QueryInjector injector = conf.getQueryInjector();
        if (injector!=null) {
            dsCtx.setQueryInjector(
                new QueryInjector(injector.getClassname()));
        }

        final DataAccessType.ConnectionWrapper wrapper = conf.getConnectionWrapper();
        if (wrapper!=null) {
            dsCtx.setConnectionWrapper(
                new ConnectionWrapper(wrapper.getClassname()));
        }

        final DataAccessType.Typehandlers typeHandlers = conf.getTypehandlers();
        // Handlers are appended in configuration order to the list the context already holds, so
        // this adds to that list rather than replacing it.
        if (typeHandlers != null && typeHandlers.getTypehandler() != null &&
        	typeHandlers.getTypehandler().size() > 0) {
            
            for (DataAccessType.Typehandlers.Typehandler handler : typeHandlers.getTypehandler()) {
                dsCtx.getTypeHandlers().add(
                    new TypeHandler(handler.getJavatype(), handler.getJdbctype(), handler.getHandlerClassname()));
			}
        }

        DataAccessType.DwioHandler dwHandler = conf.getDwioHandler();
        if (dwHandler != null ) {
            dsCtx.setDwHandler(new DWHandler(dwHandler.getClassname()));
        }

        DataAccessType.IoHandler ioHandler = conf.getIoHandler();
        if (ioHandler != null ) {
            dsCtx.setIoHandler(new IOHandler(ioHandler.getClassname()));
        }

        
        DataAccessType.JndiDatasourceAliases dsAliasConf = conf.getJndiDatasourceAliases();
        List<DataAccessType.JndiDatasourceAliases.Alias> aliases = null;
        // Builds an alias-to-name map; a repeated alias keeps the name from its last entry, and an
        // empty alias list still sets an empty map.
        if (dsAliasConf != null && (aliases = dsAliasConf.getAlias()) != null) {
        	final Map<String, String> aliasMap = new HashMap<String, String>();
        	for (DataAccessType.JndiDatasourceAliases.Alias alias : aliases) {
        		aliasMap.put(alias.getAlias(), alias.getName());
        	}
        	dsCtx.setDatasourceJndiAliases(aliasMap);
        }

        boolean forcedLogging = conf.isForcedLogging();
        // A config value of true always wins; otherwise, and only in a batch context, the system
        // property decides, and Boolean.parseBoolean yields true only for the text true in any
        // case, so an unset property keeps this false.
        if (LApplicationContext.isBatchContext() && !forcedLogging) {
            forcedLogging = Boolean.parseBoolean(System.getProperty(JOB_SQL_LOGGING));
        }
        dsCtx.setForcedLogging(forcedLogging);
        
        if (StringUtils.hasText(conf.getLimitExceededAction())) {
        	// The text is upper-cased before matching, so a lower-case name finds its constant; a
        	// name with no matching constant makes Enum.valueOf throw IllegalArgumentException,
        	// which is not wrapped.
        	dsCtx.setLimitExceededAction(Enum.valueOf(LimitExceededAction.class,conf.getLimitExceededAction().toUpperCase()));
    	}

    	if (conf.getConnectionLogger() != null) {
    		// The logger class is resolved now through the thread's context class loader, so a
    		// missing class or a failing ConnectionLoggerDef constructor surfaces at configuration
    		// time as an InstanceConfigurationException naming the class.
    		try {
    			dsCtx.setConnectionLoggerDef(
    					new ConnectionLoggerDef(Thread.currentThread().getContextClassLoader().loadClass(conf.getConnectionLogger().getClassname())));
    		} catch (Exception e) {
    			throw new InstanceConfigurationException("not supported class for ConnectionLogger ["
    					+ conf.getConnectionLogger().getClassname() + "]", e);
    		}
        }
    	if (conf.getFetchSize() != null) {
    		dsCtx.setFetchSize(Math.max(conf.getFetchSize().intValue(), 0));
        }
    	if (conf.getMinFetchSize() != null) {
    		dsCtx.setMinFetchSize(Math.max(conf.getMinFetchSize().intValue(), 0));
        }

        return (T)dsCtx;
    }

}
