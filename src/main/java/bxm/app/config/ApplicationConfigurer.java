/*
 * Builds an Application from a BxmApplication binding config. It checks the requested type and
 * creates either a stand-alone or a deployed application. It then copies over name, description,
 * type, datasources, sharing, log level, reference applications, listeners, instrumentation, pre-
 * and post-processors, class preloading and a transaction transformer. Sub-configurers turn each
 * piece of config into a definition object, which is attached to the application. Listener and
 * processor lists are sorted by order once all their entries are added. When the framework
 * instance is null, the registration listener, datasource injection and rollback class lists are
 * skipped.
 */
package bxm.app.config;

import bxm.DataSourceAware;
import bxm.InterceptorDefinition;
import bxm.app.Application;
import bxm.app.ApplicationClassPreloading;
import bxm.app.ApplicationDataSource;
import bxm.app.ApplicationPostProcessor;
import bxm.app.ApplicationPreProcessor;
import bxm.app.DeployedApplication;
import bxm.app.Preloading;
import bxm.app.StandAloneDeployedApplication;
import bxm.app.event.ApplicationListener;
import bxm.app.lifecycle.ApplicationLifecycleListener;
import bxm.app.lifecycle.ApplicationRegistrationListener;
import bxm.common.instance.config.AppDatasourceType;
import bxm.common.instance.config.BxmApplication;
import bxm.common.instance.config.BxmApplication.PreloadingClasses;
import bxm.common.instance.config.LifecycleListenerBeanType;
import bxm.common.instance.config.LifecycleListenerType;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.instance.FrameworkInstance;
import bxm.instance.config.InstrumentConfigurer;
import bxm.instance.config.TypeFilterExp;
import bxm.instance.instrument.ApplicationInstrumentation;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.classloading.instrument.TransactionalServiceOperationTransfomer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationConfigurer extends AbstractApplicationConfigurer {

	private static final long serialVersionUID = -5581365308673628841L;
	
	private Logger logger = LoggerFactory.getLogger(ApplicationConfigurer.class);

	@Override
	public <T> T configure(FrameworkInstance frmInstance, Object bindingConfig, Class<T> requiredType, ClassLoaderRef ref, boolean initialize) {

		// Rejects requested types not assignable to Application and binding configs that are not
		// BxmApplication before anything is built.
		if (!TypeUtils.isAssignable(Application.class, requiredType)) {
			throw new ApplicationConfigurationException("not supported type [" + requiredType.getName() + "]" + "required type is [" + Application.class.getName()
					+ "]");
		}
		if (!(bindingConfig instanceof BxmApplication)) {
			throw new ApplicationConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "] is not supported.");
		}

		// Decides which datasource kind is taken below: JDBC entries for stand-alone applications,
		// JNDI entries first for deployed ones.
		boolean standAlone = TypeUtils.isAssignable(StandAloneDeployedApplication.class, requiredType);
		
		BxmApplication appConf = (BxmApplication) bindingConfig;
		Application application = TypeUtils.isAssignable(StandAloneDeployedApplication.class, requiredType) ? new StandAloneDeployedApplication(ref) : new DeployedApplication(ref);

		application.setApplicationName(appConf.getName());
		application.setDescription(appConf.getDescription());
		// A config type other than ONLINE or BATCH leaves the application type unset.
		if (bxm.common.instance.config.ApplicationType.ONLINE == appConf.getType()) {
			application.setApplicationType(ApplicationType.ONLINE);
		} else if (bxm.common.instance.config.ApplicationType.BATCH == appConf.getType()) {
			application.setApplicationType(ApplicationType.BATCH);
		}
		
		List<AppDatasourceType> dsConfs = appConf.getDatasource();
		for(AppDatasourceType dsType : dsConfs){
			String name = null;
			// When this property is "true", a stand-alone application accepts every entry. The
			// name then comes from the JNDI datasource if the entry has one. Otherwise it is the
			// JDBC name assigned in the condition, or null when there is no JDBC datasource.
			boolean useBeanDatasource = Boolean.parseBoolean(System.getProperty("bxm.system.use.bean.datasource", "false")) ;
			// The name is assigned inside the condition, so the branch body sees the JDBC name
			// whenever a JDBC datasource exists.
			if(standAlone && (( dsType.getJdbcDatasource() != null && StringUtils.hasText(name= dsType.getJdbcDatasource().getName())) || useBeanDatasource)){
				if(useBeanDatasource && dsType.getJndiDatasource() != null){
					name = dsType.getJndiDatasource().getName() ;
				}
				
				application.addDataSource(name, new AppDataSourceConfigurer().applyConfiguration(frmInstance, dsType, ApplicationDataSource.class, ref, false));
				continue ; 
			}else if(!standAlone && dsType.getJndiDatasource() != null && StringUtils.hasText(name= dsType.getJndiDatasource().getName())){
				application.addDataSource(name, new AppDataSourceConfigurer().applyConfiguration(frmInstance, dsType, ApplicationDataSource.class, ref, false));
				continue ; 
			}else if(!standAlone  && dsType.getJdbcDatasource() != null && StringUtils.hasText(name= dsType.getJdbcDatasource().getName())){
				
				// a JDBC datasource is only added when no JNDI datasource of the same name exists
				boolean exist = false ;
				String chName = null ;
				// Example: entry A with JNDI "main" and entry B with only JDBC "main" leave just
				// A's datasource under "main".
				for(AppDatasourceType ds : dsConfs){
					if(ds.getJndiDatasource()!= null && StringUtils.hasText(chName = ds.getJndiDatasource().getName()) && chName.equals(name)){
						exist = true  ;
						break ;
					}
				}
				if(!exist){
					application.addDataSource(name, new AppDataSourceConfigurer().applyConfiguration(frmInstance, dsType, ApplicationDataSource.class, ref, false));
				}			
			}
		}

		application.setShared(appConf.isShared());

		// "DEFAULT" in any case clears the level to null. Any other value is upper-cased and must
		// match an ApplicationLogLevel constant, or Enum.valueOf throws IllegalArgumentException.
		if (appConf.getLoglevel().value().equalsIgnoreCase("DEFAULT")) {
			application.setLogLevel(null);
		} else {
			application.setLogLevel(Enum.valueOf(ApplicationLogLevel.class, appConf.getLoglevel().value().toUpperCase()));
		}
		if (StringUtils.hasText(appConf.getReferenceApplications())) {
			// Splits the comma-separated list of referenced application names.
			application.setReferenceApplications(StringUtils.tokenizeToStringArray(appConf.getReferenceApplications(), ",", true, false));
		}

		// listener
		List<LifecycleListenerType> listeners = appConf.getApplicationListener();
		// Each configured listener becomes a definition created with initialize set to false.
		for (LifecycleListenerType listenerConf : listeners) {
			ApplicationLifecycleListener listener = new ApplicationListenerConfigurer().applyConfiguration(frmInstance, listenerConf, ApplicationLifecycleListener.class, ref, false);
			application.addApplicationListener(listener);
		}
		
		// The anonymous configurer ignores the binding config, which is passed as null, and builds
		// the registration listener definition directly. Without a framework instance there is no
		// internal registry.
		if(frmInstance != null && frmInstance.getApplicationLoader().useInternalRegistryForApplication()){
			application.addApplicationListener(new ApplicationListenerConfigurer(){

				private static final long serialVersionUID = 5889015371060691217L;

				@SuppressWarnings("unchecked")
				@Override
				public <L> L configure(FrameworkInstance frmInstance, Object obj, Class<L> requiredType, ClassLoaderRef ref, boolean initialize) {
					InterceptorDefinition def = new ApplicationLifecycleListener() ;
					def.setClassName(ApplicationRegistrationListener.class.getName());
					// Integer.MIN_VALUE sorts this listener ahead of every listener with a greater
					// order. Because Collections.sort is stable, a configured listener that also
					// uses Integer.MIN_VALUE stays ahead of it.
					def.setOrder(Integer.MIN_VALUE);
					return (L)def ;
				}
				
			}.applyConfiguration(frmInstance, null,ApplicationLifecycleListener.class, ref, false));
		}
		
		// Sorting happens before the injection loop so listeners are visited in their final order.
		sortListeners(application.getApplicationListeners());
		
		List<InterceptorDefinition> listenerdefs = application.getApplicationListeners();
		for(InterceptorDefinition listenerDef : listenerdefs){
			// Listeners that implement DataSourceAware receive the framework instance's
			// datasource, not one of the application datasources added above.
			ApplicationListener listener = (ApplicationListener) listenerDef.getInterceptor();
			if(listener instanceof DataSourceAware && frmInstance != null){
				((DataSourceAware)listener).setDataSource(frmInstance.getDatasource());
			}
		}
		
		
		
		//instrument
		if (appConf.getInstrument() != null) {
			// Instrumentation is configured without the framework instance or class loader ref;
			// only the initialize flag is passed through.
			application.setInstrument(new InstrumentConfigurer().applyConfiguration(appConf.getInstrument(), ApplicationInstrumentation.class, initialize));
		}

		//pre-processor 
		listeners = appConf.getPreprocessor();
		// Pre-processors from class-name entries and bean-name entries share one list. The sort at
		// the end orders both kinds together by their order value.
		for(LifecycleListenerType processorConf : listeners){
			ApplicationPreProcessor processor = new ApplicationListenerConfigurer().applyConfiguration(
						frmInstance, processorConf, ApplicationPreProcessor.class, ref, false);
			application.addPreProcessor(processor);
		}
		
		List<LifecycleListenerBeanType> beans = appConf.getPreprocessorBean();
		for(LifecycleListenerBeanType processorConf : beans){
			ApplicationPreProcessor processor = new ApplicationListenerConfigurer().applyConfiguration(
						frmInstance, processorConf, ApplicationPreProcessor.class, ref, false);
			application.addPreProcessor(processor);
		}
		sortListeners(application.getPreProcessorDefinitions());
		
		//post-processor 
		listeners = appConf.getPostprocessor() ;
		// Post-processors follow the same pattern: class-name entries, then bean entries, then one
		// sort over both.
		for(LifecycleListenerType processorConf : listeners){
			ApplicationPostProcessor processor = new ApplicationListenerConfigurer().applyConfiguration(frmInstance, processorConf, ApplicationPostProcessor.class, ref, false);
			application.addPostProcessor(processor);
		}
		
		beans = appConf.getPostprocessorBean() ;
		for(LifecycleListenerBeanType processorConf : beans){
			ApplicationPostProcessor processor = new ApplicationListenerConfigurer().applyConfiguration(frmInstance, processorConf, ApplicationPostProcessor.class, ref, false);
			application.addPostProcessor(processor);
		}
		
		sortListeners(application.getPostProcessorDefinitions());

		//class preloading 
		if(appConf.getPreloadingClasses() != null){
			// Unlike listeners and processors, preloading is configured with the caller's
			// initialize flag.
			application.setPreloading(new PreloadingConfigurer().applyConfiguration(frmInstance, appConf.getPreloadingClasses(), ApplicationClassPreloading.class, ref, initialize));
		}
		
		TransactionalServiceOperationTransfomer transformer = null ;
		// The transformer gets the same stand-alone test that chose the application class.
		transformer = new TransactionalServiceOperationTransfomer(TypeUtils.isAssignable(StandAloneDeployedApplication.class, requiredType)) ;
		List<String> forNames = frmInstance == null ? null : frmInstance.getInstanceContext().getRollbackForNames() ;
		if(forNames!= null && forNames.size()>0 ){
			
			for(String clsName : forNames){
				try {
					// Rollback exception classes are loaded through the parent of the
					// application's class loader. A name that fails to load or is not a Throwable
					// is logged and skipped, and the remaining names are still applied.
					transformer.getRollbackFors().add(ref.getClassLoader().getParent().loadClass(clsName).asSubclass(Throwable.class)) ;
				} catch (Exception e) {
					logger.warn("can not apply framework rollbackFors for [{}].",e.getMessage(),e ) ;
				}
			}
		}
		
		// No-rollback names are resolved the same way and, like rollback names, only when a
		// framework instance exists.
		forNames = frmInstance == null ? null : frmInstance.getInstanceContext().getNoRollbackForNames() ;
		if(forNames!= null && forNames.size()>0 ){
			
			for(String clsName : forNames){
				try {
					transformer.getNoRollbackFors().add(ref.getClassLoader().getParent().loadClass(clsName).asSubclass(Throwable.class)) ;
				} catch (Exception e) {
					logger.warn("can not apply framework noRollbackFors for [{}].",e.getMessage(),e ) ;
				}
			}
		}
		
		application.setTransactionalServiceOperationTransfomer(transformer);
		
		// The caller gets a StandAloneDeployedApplication only when requiredType is assignable to
		// it, otherwise a DeployedApplication.
		return (T) application;
	}

	/**
	 * Sorts in place, ascending by order. Comparing instead of subtracting avoids int overflow:
	 * orders 5, Integer.MIN_VALUE, 0 become Integer.MIN_VALUE, 0, 5. Equal orders keep their
	 * insertion order.
	 */
	private void sortListeners(List<InterceptorDefinition> listeners) {
		Collections.sort(listeners, new Comparator<InterceptorDefinition>() {
			@Override
			public int compare(InterceptorDefinition one, InterceptorDefinition two) {
				return one.getOrder() < two.getOrder() ? -1 : (one.getOrder() == two.getOrder() ? 0 : 1);
			}
		});
	}

	/**
	 * Turns a PreloadingClasses config into an ApplicationClassPreloading holding one filter per
	 * include or exclude entry, in config order.
	 */
	class PreloadingConfigurer extends AbstractApplicationConfigurer {

		private static final long serialVersionUID = 5810825190131768492L;

		@Override
		public <T> T configure(FrameworkInstance frmInstance, Object bindingConfig, Class<T> requiredType, ClassLoaderRef ref, boolean initialize) {

			if (!TypeUtils.isAssignable(Preloading.class, requiredType)) {
				throw new ApplicationConfigurationException("not supported type [" + requiredType.getName() + "]" + "required type is [" + Preloading.class.getName()
						+ "]");
			}
			if (!(bindingConfig instanceof BxmApplication.PreloadingClasses)) {
				throw new ApplicationConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "] is not supported.");
			}
			
			PreloadingClasses pconf = (PreloadingClasses)bindingConfig ;
			ApplicationClassPreloading preloading = new ApplicationClassPreloading() ;
			List<Object> types = pconf.getIncludeOrExclude() ;
			for(Object type : types){
				// Every filter uses ANT-style expressions. The rule comes from whether the entry
				// is an Include or an Exclude, and the expression is that entry's name.
				PreloadingTypeFilter filter = new PreloadingTypeFilter() ;
				filter.setType(TypeFilterExp.Type.ANT) ;
				if(type instanceof PreloadingClasses.Include){
					PreloadingClasses.Include inc = (PreloadingClasses.Include) type ;
					filter.setRule(TypeFilterExp.Rule.INCLUDE) ;
					filter.setExpression(inc.getName()) ;
					
				}else if(type instanceof PreloadingClasses.Exclude){
					PreloadingClasses.Exclude exc = (PreloadingClasses.Exclude) type ;
					filter.setRule(TypeFilterExp.Rule.EXCLUDE) ;
					filter.setExpression(exc.getName()) ;
				}
				preloading.addTypeFilter(filter);
			}
			
			return (T) preloading ;
		}

	}
}
