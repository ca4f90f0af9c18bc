/*
 * Builds a FrameworkInstance from a bxm instance configuration, either unmarshalled from an XML
 * resource checked against a schema or passed in already bound. Each public configure overload
 * ends in configureInternal, which applies the environment settings first (domain, system
 * properties, datasource, JMS connector, loader, scanner), then lifecycle listeners, management,
 * context, data access, messages, deferred execution, message service, blackbox, chunked responses
 * and batch settings. The datasource is set early because later steps give it to each
 * DataSourceAware listener, processor and synchronization and to the chunked response handler. The
 * initialize flag is passed to every configurer and finally governs the instance's own
 * initialization, and any failure is logged and rethrown as InstanceConfigurationException.
 */
package bxm.instance.config;

import bxm.Configurable;
import bxm.DataSourceAware;
import bxm.Initializable;
import bxm.InterceptorDefinition;
import bxm.PostProcessor;
import bxm.PreProcessor;
import bxm.common.instance.config.BatchContextType;
import bxm.common.instance.config.BxmInstance;
import bxm.common.instance.config.ChunkedResponseType;
import bxm.common.instance.config.LifecycleListenerType;
import bxm.common.util.StringUtils;
import bxm.deferred.DeferredContext;
import bxm.inf.jms.JmsMessageListener;
import bxm.inf.jms.JmsServiceEndpoint;
import bxm.inf.jms.MessageListenerServiceEndpoint;
import bxm.inf.jms.MessageService;
import bxm.instance.FrameworkInstance;
import bxm.instance.batch.BatchContext;
import bxm.instance.bb.BlackboxContext;
import bxm.instance.context.InstanceContext;
import bxm.instance.das.DataAccessContext;
import bxm.instance.event.InstanceListener;
import bxm.instance.lifecycle.InstanceLifecycleListener;
import bxm.instance.lifecycle.InstanceRegistrationListener;
import bxm.instance.loader.ApplicationLoader;
import bxm.instance.loader.BeanCandidateScannerSupport;
import bxm.instance.loader.FrameworkApplicationLoader;
import bxm.instance.management.InstanceManagement;
import bxm.instance.message.MessageSource;
import bxm.request.ChunkedResponseHandler;
import bxm.transaction.jms.JmsConnector;
import bxm.transaction.support.TransactionSynchronization;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.sql.DataSource;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared abstract and holding only static members, so it is used through its static configure
 * methods rather than instantiated.
 */
public abstract class FrameworkInstanceConfigurationManager {

    private static final Logger logger = LoggerFactory
            .getLogger(FrameworkInstanceConfigurationManager.class);
    
    /**
     * Domain id given to the instance when the configuration's domain id is null or has no text.
     */
    private static final String DEFAULT_DOMAIN_ID = "DEFAULT";
    
    /**
     * Validation is attached to the unmarshaller, so a document that breaks the schema fails
     * before any instance object exists. Because the catch takes Throwable, schema, parse and cast
     * failures, as well as failures raised by the nested configure, all leave as
     * InstanceConfigurationException.
     */
    public final static FrameworkInstance configure(final URL configurationURL, 
    		final URL schemaURL, final String deployHome, final boolean initialize)
    				throws InstanceConfigurationException {
    	
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Configurable.INSTANCE_JAXB_CONTEXT_CLASS);
            SchemaFactory sfac = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = sfac.newSchema(schemaURL);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setSchema(schema);
            BxmInstance conf = (BxmInstance) unmarshaller.unmarshal(configurationURL);
    		return configure(conf, deployHome, initialize);
        } catch (Throwable th){
        	// The message has two placeholders but three arguments, so SLF4J treats the trailing
        	// Throwable as the exception and logs its stack trace.
        	logger.error("request framework instance configuration with resource [{}] schma [{}] is failed", 
        			new Object[]{configurationURL, schemaURL, th});
            throw new InstanceConfigurationException(th.getMessage(), th);
        }
    }

    /**
     * Same as the four-argument form with no servlet context.
     */
    public final static FrameworkInstance configure(final BxmInstance conf, final String deployHome, 
    		final boolean initialize)
    				throws InstanceConfigurationException {
    	return configure(null, conf, deployHome, initialize);
    }
    
    /**
     * Same as the full form with standalone set to false.
     */
    public final static FrameworkInstance configure(final ServletContext servletContext, 
    		final BxmInstance conf, final String deployHome, final boolean initialize)
    				throws InstanceConfigurationException {
    	return configure(servletContext, conf, deployHome, initialize, false);
    }
    
    public final static FrameworkInstance configure(final ServletContext servletContext, 
    		final BxmInstance conf, final String deployHome, final boolean initialize, final boolean standalone)
    				throws InstanceConfigurationException {
    	// The only path into configureInternal, so every overload shares one build order.
    	return configureInternal(servletContext, conf, deployHome, initialize, standalone);
    }

    /**
     * Builds and wires the instance in a fixed order: later steps read what earlier ones stored on
     * the instance (datasource, lifecycle listeners, instance context and its request type), so
     * moving a step ahead of what it reads breaks it. conf.getEnvironment() is dereferenced
     * without a null check, so the environment element must be present.
     */
    private final static FrameworkInstance configureInternal(final ServletContext servletContext, 
    		final BxmInstance conf, final String deployHome, final boolean initialize, final boolean standalone)
    				throws InstanceConfigurationException {
    	
        try {
        	
            FrameworkInstance instance = new FrameworkInstance(conf.getName());
            instance.setStandalone(standalone);
            instance.setDescription(conf.getDescription());
            
            // set the servlet context (may be null)
            instance.setServletContext(servletContext);
            
            // A null or blank domain id falls back to "DEFAULT".
            if (StringUtils.hasText(conf.getDomainId())){
            	instance.setDomainId(conf.getDomainId());
            }else{
            	instance.setDomainId(DEFAULT_DOMAIN_ID);
            }
            
            // System mode is only overwritten when the configuration gives text; otherwise the
            // instance keeps whatever it held.
            if (StringUtils.hasText(conf.getEnvironment().getSystemMode())){
            	instance.setSystemMode(conf.getEnvironment().getSystemMode());
            }
            
            // The system properties text is split on the platform line separator and each line
            // that splits on "=" into exactly two parts becomes a JVM-wide system property, e.g.
            // "app.mode=test" sets app.mode to test; lines yielding any other number of parts are
            // skipped. They are set before any component below is configured.
            String[] systemProps = StringUtils.tokenizeToStringArray(
            		conf.getEnvironment().getSystemProperties(),
            		System.getProperty("line.separator"));
            if (systemProps != null){
            	for(String pms : systemProps){
            		String[] pmss = StringUtils.split(pms, "=");
            		if (pmss != null && pmss.length == 2){
            			System.setProperty(pmss[0], pmss[1]);
            		}
            	}
            }
            
            // Configured unconditionally and first among the components, because the
            // DataSourceAware injections further down read instance.getDatasource().
            instance.setDatasource(
            		new DataSourceConfigurer().applyConfiguration(
                						conf.getEnvironment().getDatasource(), 
                						DataSource.class,
                						initialize));
            
            // The JMS connector is optional; without its element the instance gets none.
            if (conf.getEnvironment().getJmsConnector() !=  null) {
            	instance.setJmsConnector(
                		new JmsConnectorConfigurer().applyConfiguration(
                				conf.getEnvironment().getJmsConnector(), 
                				JmsConnector.class,
                				initialize));
            }
            
            // The loader is required and is cast at once to FrameworkApplicationLoader to receive
            // the deploy home, so a loader of another type ends in a ClassCastException, wrapped
            // as InstanceConfigurationException.
            instance.setApplicationLoader(
            			new LoaderConfigurer().applyConfiguration(
            					conf.getEnvironment().getLoader(),
            					ApplicationLoader.class,
            					initialize));
            
            ((FrameworkApplicationLoader)instance.getApplicationLoader()).setDeployedHome(deployHome);
            
            // Scanner support is optional and left unset when absent.
            if (conf.getEnvironment().getScannerSupport() != null) {
	            instance.setBeanCandiateScannerSupport(
	            		new BeanCandidateScannerSupportConfigurer().applyConfiguration(
	            				conf.getEnvironment().getScannerSupport(), 
	            				BeanCandidateScannerSupport.class,
	            				initialize));
            }
            
            // Each configured listener element becomes an InstanceLifecycleListener definition,
            // initialized by applyConfiguration when initialize is true, and is added in document
            // order before sorting.
            List<LifecycleListenerType> listeners = conf.getEnvironment().getInstanceListener();
            for (LifecycleListenerType listenerConf : listeners){
            	InstanceLifecycleListener listener = new LifecycleListenerConfigurer().applyConfiguration(
            									listenerConf,
            									InstanceLifecycleListener.class,
            									initialize);
            	instance.addInstanceLifecycleListener(listener);
            }
            
            // Adds a definition for InstanceRegistrationListener through an anonymous configurer
            // that ignores the null config it receives; applyConfiguration still runs its
            // initialization when initialize is true. With order Integer.MIN_VALUE it sorts first;
            // because the sort is stable, configured listeners that also use Integer.MIN_VALUE
            // stay ahead of it, since it was added after them.
            instance.addInstanceLifecycleListener(
            		new LifecycleListenerConfigurer(){
						private static final long serialVersionUID = -5235018849633486934L;
						@Override
		            	public <L> L configure(final Object obj, final Class<L> requiredType, 
		            			final boolean initialize){
							// The definition only records the class name and order; the listener
							// object is later obtained through getInterceptor, and the definition
							// is returned through an unchecked cast to the requested type.
							InterceptorDefinition def = new InstanceLifecycleListener();
							def.setClassName(InstanceRegistrationListener.class.getName());
							def.setOrder(Integer.MIN_VALUE);
							return (L) def;
		            	}
            		}.applyConfiguration(null, InstanceLifecycleListener.class,
            				initialize));
            
            // Sorted after the registration listener is added so that it takes its place among the
            // configured listeners; ascending order, e.g. orders 10, MIN_VALUE, 5 become
            // MIN_VALUE, 5, 10.
            sortListeners(instance.getInstanceLifecycleListeners());

            // Gives the instance datasource to each lifecycle listener that is DataSourceAware;
            // every interceptor here is cast to InstanceListener, so an interceptor of another
            // type raises ClassCastException.
            List<InterceptorDefinition> listenerdefs = instance.getInstanceLifecycleListeners();
            for (InterceptorDefinition listenerDef : listenerdefs){
            	InstanceListener listener = (InstanceListener) listenerDef.getInterceptor();
            	if (listener instanceof DataSourceAware){
	            	((DataSourceAware)listener).setDataSource(instance.getDatasource());
	            }
            }
            
            // On-demand batch settings are copied only when the element exists; otherwise the
            // worker pool sizes, wait timeout and logging home keep the instance defaults.
            if (conf.getOnDemandBatch() != null){
	            instance.setInitWorkerPoolSize(conf.getOnDemandBatch().getInitWorkers());
	            instance.setMaxWorkerPoolSize(conf.getOnDemandBatch().getMaxWorkers());
	            instance.setWorkerWaitTimeout(conf.getOnDemandBatch().getWorkerWaitTimeout());
	            instance.setExclusiveLoggingHome(conf.getOnDemandBatch().getLoggingHome());
            }
            
            // Management is optional and left unset when absent.
            if (conf.getManagement() != null){
            	instance.setInstanceManager(
	                new ManagementConfigurer().applyConfiguration(
	            				conf.getManagement(), 
	            				InstanceManagement.class,
	            				initialize));
            }
            
            // The instance context is required: the three injection loops below and the message
            // service step read its processors, synchronizations and request type.
            instance.setInstanceContext(
            		new ContextConfigurer().applyConfiguration(
    	            				conf.getContext(), 
    	            				InstanceContext.class,
    	            				initialize));
            
            // Pre-processors that are DataSourceAware receive the instance datasource; each
            // interceptor is cast to PreProcessor first.
            List<InterceptorDefinition> preprocessors = instance.getInstanceContext().getPreProcessors();
            for (InterceptorDefinition procDef : preprocessors){
            	PreProcessor proc = (PreProcessor) procDef.getInterceptor();
            	if (proc instanceof DataSourceAware){
            		((DataSourceAware)proc).setDataSource(instance.getDatasource());
            	}
            }
            
            // Same injection for post-processors, each cast to PostProcessor.
            List<InterceptorDefinition> postprocessors = instance.getInstanceContext().getPostProcessors();
            for (InterceptorDefinition procDef : postprocessors){
            	PostProcessor proc = (PostProcessor) procDef.getInterceptor();
            	if (proc instanceof DataSourceAware){
            		((DataSourceAware)proc).setDataSource(instance.getDatasource());
            	}
            }
            
            // Same injection for transaction synchronizations, each cast to
            // TransactionSynchronization.
            List<InterceptorDefinition> synchronizations = instance.getInstanceContext().getTransactionSynchronizations();
            for (InterceptorDefinition syncDef : synchronizations){
            	TransactionSynchronization sync = (TransactionSynchronization) syncDef.getInterceptor();
            	if (sync instanceof DataSourceAware){
            		((DataSourceAware)sync).setDataSource(instance.getDatasource());
            	}
            }
            
            // Data access is optional and left unset when absent.
            if (conf.getDataAccess() != null) {
	            instance.setDataAccessContext(
	                new DataAccessConfigurer().applyConfiguration(
	            				conf.getDataAccess(), 
	            				DataAccessContext.class,
	            				initialize));
            }

	        // The message source is configured unconditionally, even when the message element is
	        // null, leaving the null case to MessageSourceConfigurer.
	        instance.setMessageSource(
	                new MessageSourceConfigurer().applyConfiguration(
	            				conf.getMessage(), 
	            				MessageSource.class,
	            				initialize));

        	// The deferred context is built here but receives the instance only after the instance
        	// has been initialized at the end of this method.
        	if (conf.getDeferredServiceExecutor() != null){
        		
	        	instance.setDeferredContext(
	                new DeferredContextConfigurer().applyConfiguration(
	            				conf.getDeferredServiceExecutor(), 
	            				DeferredContext.class,
	            				initialize));
        		
        	}
            
            // Each JMS message listener endpoint and each message listener service endpoint gets
            // the header and request trace classes named by the instance context's request type,
            // loaded through the thread context class loader; a missing class raises
            // ClassNotFoundException, which is wrapped. The service is stored on the instance only
            // after every endpoint is prepared.
            if (conf.getMessageService() != null){
            	
            	MessageService messageService  = 
            		new MessageServiceConfigurer().applyConfiguration(
            				conf.getMessageService(),
            				MessageService.class,
            				initialize);
            	
            	List<JmsMessageListener> jmsListeners = messageService.getJmsMessageListeners();
            	for (JmsMessageListener jmsListener : jmsListeners){
            		JmsServiceEndpoint endpoint = jmsListener.getServiceEndpoint();
            		endpoint.setHeaderClass((Class) 
            				Thread.currentThread().getContextClassLoader().
            					loadClass(instance.getInstanceContext().getRequestType().getHeaderClassName()));
	                endpoint.setRequestTraceClass((Class) 
	                		Thread.currentThread().getContextClassLoader().
	                			loadClass(instance.getInstanceContext().getRequestType().getRequestTraceClassName()));
            	}
            	
            	List<MessageListenerServiceEndpoint> endpoints = messageService.getMessageListenerServiceEndpoints();
            	for (MessageListenerServiceEndpoint endpoint : endpoints){
            		
            		endpoint.setHeaderClass((Class) 
                    				Thread.currentThread().getContextClassLoader().
                    					loadClass(instance.getInstanceContext().getRequestType().getHeaderClassName()));
            		
		            endpoint.setRequestTraceClass((Class) 
		                    		Thread.currentThread().getContextClassLoader().
		                    			loadClass(instance.getInstanceContext().getRequestType().getRequestTraceClassName()));
            	}

            	instance.setMessageService(messageService);
            }
            
            // Blackbox is optional and left unset when absent.
            if (conf.getBlackbox() != null){
	            instance.setBlackboxContext(
                    new BlackBoxConfigurer().applyConfiguration(
                            conf.getBlackbox(),
                            BlackboxContext.class,
                            initialize));
            }

            // The handler class is loaded through the thread context class loader and created with
            // its no-argument constructor. Each limit, the discard interval and the encoding are
            // applied only when present, so absent values keep the handler's own defaults; the
            // instance datasource is always injected.
            if (conf.getChunkedResponse() != null){
            	ChunkedResponseType chunkType = conf.getChunkedResponse();
            	String className = chunkType.getHandlerClassname();
            	ChunkedResponseHandler handler  = (ChunkedResponseHandler) Thread.currentThread().
            			getContextClassLoader().loadClass(className).newInstance();
            	if (chunkType.getMaxChunkedMessageLength() != null){
            		handler.setMaxChunkMessageLength(chunkType.getMaxChunkedMessageLength());
            	}
            	if (chunkType.getMaxChunkedMessageCount() != null){
            		handler.setMaxChunkMessageCount(chunkType.getMaxChunkedMessageCount());
            	}
            	if (chunkType.getMaxChunkedRecordCount() != null){
            		handler.setMaxChunkRecordCount(chunkType.getMaxChunkedRecordCount());
            	}
            	if (chunkType.getMinChunkedRecordCount() != null){
            		handler.setMinChunkRecordCount(chunkType.getMinChunkedRecordCount());
            	}
            	if (chunkType.getDiscardInterval() != null){
            		handler.setDiscardInterval(chunkType.getDiscardInterval());
            	}
            	if (chunkType.getFldEncoding() != null){
            		handler.setEncoding(chunkType.getFldEncoding());
            	}
            	handler.setDataSource(instance.getDatasource());
            	instance.setChunkedResponseHandler(handler);
            }
            
            // The batch context is built directly rather than through a configurer: the flags and
            // commit interval are always copied, and each processor, control-parameter and group
            // class name only when its element exists.
            if (conf.getBatchContext() != null){
            	BatchContext batchContext = new BatchContext();
            	BatchContextType batchType = conf.getBatchContext();
            	batchContext.setBatchExtend(batchType.isBatchExtend());
            	batchContext.setBatchTableExtend(batchType.isBatchTableExtend());
            	batchContext.setReposTran(batchType.isReposTran());
            	batchContext.setCommitInterval(batchType.getCommitInterval());
            	if (batchType.getBatchControlParam() != null){
            		batchContext.setBatchControlParamName(batchType.getBatchControlParam().getClassname());
            	}
            	if (batchType.getDaemonControlParam() != null){
            		batchContext.setDaemonControlParamName(batchType.getDaemonControlParam().getClassname());
            	}
            	if (batchType.getBatchPreprocessor() != null){
            		batchContext.setBatchPreProcessorName(batchType.getBatchPreprocessor().getClassname());
            	}
            	if (batchType.getBatchContextPreprocessor() != null){
            		batchContext.setBatchContextPreProcessorName(batchType.getBatchContextPreprocessor().getClassname());
            	}
            	if (batchType.getBatchPostprocessor() != null){
            		batchContext.setBatchPostProcessorName(batchType.getBatchPostprocessor().getClassname());
            	}
            	if (batchType.getBatchContextPostprocessor() != null){
            		batchContext.setBatchContextPostProcessprName(batchType.getBatchContextPostprocessor().getClassname());
            	}
            	if (batchType.getBatchBatchgroup() != null){
            		batchContext.setBatchGroupName(batchType.getBatchBatchgroup().getClassname());
            	}
            	// Job listeners are sorted in place in descending order, the reverse of the
            	// lifecycle listeners, so e.g. orders 1, 5, 3 become 5, 3, 1; the sorted list is
            	// the one held by the bound configuration and is handed to the batch context as
            	// is.
            	if (batchType.getJobListener() != null){
            		List<BatchContextType.JobListener> jobListenrs = batchType.getJobListener();
            		Collections.sort(jobListenrs, new Comparator<BatchContextType.JobListener>(){
            			@Override
            			public int compare(BatchContextType.JobListener jobListenr1, 
            					BatchContextType.JobListener jobListenr2) {
            		        if (jobListenr1.getOrder() > jobListenr2.getOrder()) {
            		            return -1;
            		        } else if (jobListenr1.getOrder() < jobListenr2.getOrder()) {
            		            return 1;
            		        }
            		        return 0;
            			}
            		});
            		batchContext.setJobListeners(jobListenrs);
            	}
            	// Step listeners follow the same descending order, sorted in place on the
            	// configuration's list.
            	if (batchType.getStepListener() != null){
            		List<BatchContextType.StepListener> stepListenrs = batchType.getStepListener();
            		Collections.sort(stepListenrs, new Comparator<BatchContextType.StepListener>(){
            			@Override
            			public int compare(BatchContextType.StepListener stepListenr1,
            								BatchContextType.StepListener stepListenr2) {
            				if (stepListenr1.getOrder() > stepListenr2.getOrder()) {
            					return -1;
            				} else if (stepListenr1.getOrder() < stepListenr2.getOrder()) {
            		            return 1;
            				}
            				return 0;
            			}
            		});
            		batchContext.setStepListeners(stepListenrs);
            	}
            	instance.setBatchContext(batchContext);
            }
            
            // The instance is initialized only when initialize is true and it implements
            // Initializable; a false result becomes an IllegalStateException naming the instance,
            // wrapped by the catch below.
            if (initialize && instance instanceof Initializable) {
                if (!instance.initialize()) {
					throw new IllegalStateException("requested framework instance ["
							+ conf.getName() + "] initialization failed.");
                }
            }
            
            // Done last so the deferred context receives a fully wired instance, already
            // initialized when initialize is true.
            if (instance.getDeferredContext() != null){
            	instance.getDeferredContext().setFrameworkInstance(instance, initialize);
            }
            
            return instance;
        } catch (Throwable th){
			logger.error("request framework instance configuration is failed", th);
			throw new InstanceConfigurationException(th.getMessage(), th);
        }
    }

    /**
     * Sorts definitions in place by ascending order. The comparator compares instead of
     * subtracting, so the Integer.MIN_VALUE order of the registration listener sorts correctly;
     * equal orders keep insertion order because Collections.sort is stable.
     */
    private static void sortListeners(List<InterceptorDefinition> listeners){

    	Collections.sort(listeners, new Comparator<InterceptorDefinition>(){

				@Override
				public int compare(InterceptorDefinition one, InterceptorDefinition two){
					return one.getOrder() < two.getOrder() ? -1 : (one.getOrder() > two.getOrder() ? 1 : 0);
				}
    	});
    	
    }
    
}
