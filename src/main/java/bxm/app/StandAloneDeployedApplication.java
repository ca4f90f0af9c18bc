/*
 * Runs the stand-alone initialization sequence of a deployed application, moving the stage through
 * STARTED_INITIALIZING, STARTED_PRELOADING, STARTED_PRELOADED and PREPARED before publishing the
 * post-initialize event. The class loader reference passed to initialize is stored and then used,
 * in this order, for preloading filters, the instrument transformer, interceptor setup, resource
 * registration and class preloading.
 */
package bxm.app;

import bxm.InterceptorDefinition;
import bxm.app.event.ApplicationEvent;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand Alone Deployed Application.
 * 
 *
 */
public class StandAloneDeployedApplication extends DeployedApplication {

    private Logger logger = LoggerFactory.getLogger(StandAloneDeployedApplication.class);
    
    /**
     * Constructor.
     * 
     * @param ref
     *            class load refer.
     */
    public StandAloneDeployedApplication(ClassLoaderRef ref) {
        super(ref);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean initialize(ClassLoaderRef ref) {
        super.initialize(ref);
        
        setStage(ApplicationStage.STARTED_INITIALIZING);

        /*
         * classloader reference를 설정한다.
         */
        this.classLoaderRef = ref;

        if (this.preloading != null) {
            try {
                // A failing preloading filter aborts initialization with false before any
                // interceptor is set up, and this is the only path in this method that returns
                // false.
                preloadingFilter.applyPreloadingFilters(preloading);
            } catch (Exception e) {
                logger.error("[{}]: preloadingfilter configuration failed.", this.getUUID(), e);
                return false;
            }
        }

        ref.getClassLoader().applyInstrumentTransformer(instrument);
        
        // Listeners, preprocessors and postprocessors are initialized from their definitions in
        // this fixed order, and each call passes a label describing the kind.
        Iterator<InterceptorDefinition> defs = this.applicationListeners.iterator();
        this.initializeInterceptors(defs, "application listener", ref);

        defs = this.preProcessorDefinitions.iterator();
        this.initializeInterceptors(defs, "application preprocessor", ref);

        defs = this.postProcessorDefinitions.iterator();
        this.initializeInterceptors(defs, "application postprocessor", ref);
        

        /*
         * * APPLICATION PRELOADING
         */
        setStage(ApplicationStage.STARTED_PRELOADING);
        
        // Failures in resource registration and in preloading below are only logged, so
        // initialization still reaches PREPARED and returns true.
        try {
        	scanner = new DeployedResourceDefinitionScanner(this.transformer);
            scanner.applyResourceManagedTransformer(this, this.classLoaderRef);
        } catch (Exception e) {
        	logger.error("deployed resource registration is failed.", e);
        }
        
        if (this.preloading != null) {
            try {
                // The scanner uses the same preloadingFilter that was configured above.
                int loadedClassesCount = new ApplicationPreloadingScanner(this.preloadingFilter, this.preloading).scanResources(this.classLoaderRef);
                logger.info("{} classes are preloaded.", loadedClassesCount);
            } catch (Exception e) {
                logger.error("classes preloading failed.", e);
            }
        }

        setStage(ApplicationStage.STARTED_PRELOADED);
        
        setStage(ApplicationStage.PREPARED);
        
        logger.info("[{}/{}] application is initialized.", this.uuid, this.applicationName);

        // The post-initialize event goes out only after the stage is PREPARED.
        this.publishPostInitializeEvent(new ApplicationEvent(this));

        return true;
    }
}
