/*
 * Holds the deployment settings that are read through the ApplicationLoader interface, with
 * defaults set at field declaration and changed by setters. Most members simply store or return a
 * field. setUserClasspath turns each path into a URL via ApplicationClassLoaderManager and appends
 * it to the list that getApplicableClasspath returns. addLazyInitRuleFilter builds a TypeFilter
 * from a type and an expression and puts it into an include list or an exclude list.
 * checkLazyInitRuleFilter then tests a class against those lists, exclusions first.
 */
package bxm.instance.loader;

import bxm.InterceptorDefinition;
import bxm.app.ApplicationInitializerReference;
import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.config.TypeFilterExp;
import bxm.instance.filter.AnnotationTypeFilter;
import bxm.instance.filter.AspectJTypeFilter;
import bxm.instance.filter.AssignableTypeFilter;
import bxm.instance.filter.RegexPatternTypeFilter;
import bxm.instance.filter.TypeFilter;
import bxm.instance.instrument.Instrument;
import bxm.instance.loader.classloader.context.ApplicationClassLoaderManager;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.support.ITypeFilter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ApplicationDeployer} 설정 정보를 갖는 bean 객체
 * 
 */
public class FrameworkApplicationLoader implements ApplicationLoader {
    private Logger logger = LoggerFactory.getLogger(FrameworkApplicationLoader.class);

    /**
     * Defaults to COLD until setLoadingMode replaces it.
     */
    private ApplicationLoadingMode loadingMode = ApplicationLoadingMode.COLD;
    private boolean autodeploy;
    private boolean lazyInit = false;
    private boolean deferredInit = false;
    /**
     * -1 is the default, and setDeferredInitInterval stores any value as given with no range
     * check.
     */
    private long deferredInitInterval = -1;
    private boolean requestWaitForDeploy = false;
    /**
     * Both deploy limits default to -1 and are passed through unchecked; this class gives the
     * values no meaning of its own.
     */
    private int deployerProcLimit = -1;
    private int deployerInitLimit = -1;
    /**
     * Starts at MIN_INTERVAL, 1000 * 4 = 4000 ms; setRefreshInterval does not enforce that
     * minimum, so a smaller value such as 1000 is kept as given.
     */
    private long refreshInterval = MIN_INTERVAL;
    /**
     * Null by default; the interface documents that a non-null expression is used instead of
     * refreshInterval.
     */
    private String scheduleExpression;
    private boolean internalRegistryForApplication = true;
    /**
     * Both registry flags default to true, so rows are written unless a setter turns them off; the
     * registration listener reads the instance flag at each managed and unmanaged event and again
     * on each retry run.
     */
    private boolean internalRegistryForInstance = true;
    private boolean cacheServiceIOProperties = true;
    private boolean useOnlyPredefinedBeanProcessors = false;
    private boolean sessionfactroyLazyInit = false;
    private boolean nouseSnapshot = false;
    private boolean useLastmodifiedCache = false;
    /**
     * Defaults to 16 + 9 = 25, against 16 for the class transformer cache on the next line.
     */
    private int instrumentableMetadataCachesizePerApplication = 16 + 9;
    private int classTransformerMetadataCachesizePerApplication = 16;

    /**
     * Path and target settings stay null until set, and their getters return the stored references
     * themselves.
     */
    private String applicationHome;
    private Set<String> targetApplications;
    private String deployedHome;
    private String[] libraryHome;
    private String[] userClasspath;

    // 자동생성 필드
    private List<URL> classpathUrls = new ArrayList<URL>();
    /**
     * Starts as an empty LinkedList; setClassLoaderLifecycleListeners replaces it outright rather
     * than merging.
     */
    private List<InterceptorDefinition> classloaderListeners = new LinkedList<InterceptorDefinition>();

    // LoadTimeWeaver 모듈
    private Instrument instrument;

    /**
     * Only stored and returned; checkLazyInitRuleFilter applies the filter lists whether or not
     * this flag is set.
     */
    private boolean lazyInitFilteringRequired = false;
    /**
     * Both lists are filled only by addLazyInitRuleFilter, and an exclude match wins over any
     * include match.
     */
    private List<TypeFilter> includeLazyInitFilters = new LinkedList<TypeFilter>();
    private List<TypeFilter> excludeLazyInitFilters = new LinkedList<TypeFilter>();

    // Initializer 설정
    private ApplicationInitializerReference initializerReference;

    // ClassLoader delegate 선언
    private ClassLoaderDelegate classLoaderDelegate;

    /*
     * (non-Javadoc)
     * 
     * @see bxm.instance.loader.ApplicationLoader#getLoadingMode()
     */
    @Override
    public ApplicationLoadingMode getLoadingMode() {
        return loadingMode;
    }

    /**
     * Sets the loading mode.
     *
     * @param mode
     *            the new loading mode
     */
    public void setLoadingMode(ApplicationLoadingMode mode) {
        this.loadingMode = mode;
    }

    @Override
    public boolean isAutodeploy() {
        return autodeploy;
    }

    public void setAutodeploy(boolean autodeploy) {
        this.autodeploy = autodeploy;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.instance.loader.ApplicationLoader#isDeferredInit()
     */
    @Override
    public boolean isDeferredInit() {
        return deferredInit;
    }

    /**
     * Deferred service lazy init.
     * 
     * @param deferredInit
     *            the new deferred init
     */
    public void setDeferredInit(boolean deferredInit) {
        this.deferredInit = deferredInit;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.instance.loader.ApplicationLoader#getDeferredInitInterval()
     */
    @Override
    public long getDeferredInitInterval() {
        return deferredInitInterval;
    }

    /**
     * Sets the deferred init interval.
     * 
     * @param deferredInitInterval
     *            the new deferred init interval
     */
    public void setDeferredInitInterval(long deferredInitInterval) {
        this.deferredInitInterval = deferredInitInterval;
    }

    @Override
    public boolean isLazyInit() {
        return lazyInit;
    }

    public void setLazyInit(boolean lazyInit) {
        this.lazyInit = lazyInit;
    }

    @Override
    public boolean isRequestWaitForDeploy() {
        return requestWaitForDeploy;
    }

    public void setRequestWaitForDeploy(boolean requestWaitForDeploy) {
        this.requestWaitForDeploy = requestWaitForDeploy;
    }

    @Override
    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    @Override
    public String getScheduleExpression() {
        return scheduleExpression;
    }

    public void setScheduleExpression(String scheduleExpression) {
        this.scheduleExpression = scheduleExpression;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.instance.loader.ApplicationLoader#getDeployerProcLimit()
     */
    @Override
    public int getDeployerProcLimit() {
        return deployerProcLimit;
    }

    /**
     * The deployer proc limit.
     * 
     * @param deployerProcLimit
     *            the new deployer proc limit
     */
    public void setDeployerProcLimit(int deployerProcLimit) {
        this.deployerProcLimit = deployerProcLimit;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.instance.loader.ApplicationLoader#getDeployerInitLimit()
     */
    @Override
    public int getDeployerInitLimit() {
        return deployerInitLimit;
    }

    /**
     * The deployer init limit.
     * 
     * @param deployerInitLimit
     *            the new deployer init limit
     */
    public void setDeployerInitLimit(int deployerInitLimit) {
        this.deployerInitLimit = deployerInitLimit;
    }

    @Override
    public boolean isNouseSnapshot() {
        return nouseSnapshot;
    }

    public void setNouseSnapshot(boolean nouseSnapshot) {
        this.nouseSnapshot = nouseSnapshot;
    }

    @Override
    public boolean isSessionfactoryLazyinit() {
        return sessionfactroyLazyInit;
    }

    /**
     * sessionfactory lazy init.
     * 
     * @param lazyinit
     *            the new sessionfactory lazyinit
     */
    public void setSessionfactoryLazyinit(boolean lazyinit) {
        this.sessionfactroyLazyInit = lazyinit;
    }

    /**
     * Sets Instrument 변환 적용 대상 클래스에 대한 metadata 캐시 청크 크기.
     *
     * @param cachesize
     *            the new instrumentable metadata cachesize per application
     */
    public void setInstrumentableMetadataCachesizePerApplication(int cachesize) {
        this.instrumentableMetadataCachesizePerApplication = cachesize;
    }

    @Override
    public int getInstrumentableMetadataCachesizePerApplication() {
        return instrumentableMetadataCachesizePerApplication;
    }

    /**
     * Sets Spring manage 클래스를 transform 적용하기 전 Intercept 대상 클래스 여부에 대한 판별을 위한 metadata 캐시 청크 크기.
     *
     * @param cachesize
     *            the new class transformer metadata cachesize per application
     */
    public void setClassTransformerMetadataCachesizePerApplication(int cachesize) {
        this.classTransformerMetadataCachesizePerApplication = cachesize;
    }

    /* (non-Javadoc)
     * @see bxm.instance.loader.ApplicationLoader#getClassTransformerMetadataCachesizePerApplication()
     */
    @Override
    public int getClassTransformerMetadataCachesizePerApplication() {
        return classTransformerMetadataCachesizePerApplication;
    }

    @Override
    public boolean isCacheServiceIOProperties() {
        return cacheServiceIOProperties;
    }


    public void setCacheServiceIOProperties(boolean cacheServiceIOProperties) {
        this.cacheServiceIOProperties = cacheServiceIOProperties;
    }

    /**
     * Use only predefined bean processor.
     *
     * @param useOnly
     *            the new use only predefined bean processor
     */
    public void setUseOnlyPredefinedBeanProcessor(boolean useOnly) {
        this.useOnlyPredefinedBeanProcessors = useOnly;
    }

    @Override
    public boolean isUseOnlyPredefinedBeanProcessors() {
        return useOnlyPredefinedBeanProcessors;
    }

    /**
     * Use internal registry for application.
     *
     * @return true, if successful
     */
    @Override
    public boolean useInternalRegistryForApplication() {
        return internalRegistryForApplication;
    }

    /**
     * Sets the use internal registry for application.
     *
     * @param internalUse
     *            the new use internal registry for application
     */
    public void setUseInternalRegistryForApplication(boolean internalUse) {
        this.internalRegistryForApplication = internalUse;
    }

    /**
     * Use internal registry for instance.
     *
     * @return true, if successful
     */
    @Override
    public boolean useInternalRegistryForInstance() {
        return internalRegistryForInstance;
    }

    /**
     * Sets the use internal registry for instance.
     *
     * @param internalUse
     *            the new use internal registry for instance
     */
    public void setUseInternalRegistryForInstance(boolean internalUse) {
        this.internalRegistryForInstance = internalUse;
    }

    @Override
    public boolean isUseLastmodifiedCache() {
        return useLastmodifiedCache;
    }

    public void setUseLastmodifiedCache(boolean useLastmodifiedCache) {
        this.useLastmodifiedCache = useLastmodifiedCache;
    }

    @Override
    public String getApplicationHome() {
        return applicationHome;
    }

    public void setApplicationHome(String home) {
        this.applicationHome = home;
    }

    @Override
    public Set<String> getTargetApplications() {
        return targetApplications;
    }

    /* (non-Javadoc)
     * @see bxm.instance.loader.ApplicationLoader#setTargetApplications(java.util.Set)
     */
    @Override
    public void setTargetApplications(Set<String> targetApplications) {
        // The set is kept by reference, so later changes the caller makes to it show through
        // getTargetApplications.
        this.targetApplications = targetApplications;
    }

    @Override
    public String getDeployedHome() {
        return deployedHome;
    }

    public void setDeployedHome(String home) {
        this.deployedHome = home;
    }

    @Override
    public String[] getLibraryHome() {
        return libraryHome;
    }

    public void setLibraryHome(String[] home) {
        this.libraryHome = home;
    }

    @Override
    public String[] getUserClasspath() {
        return userClasspath;
    }

    public void setUserClasspath(String[] classpath) {
        // The raw paths are stored before conversion, so getUserClasspath keeps every entry even
        // when some fail to convert.
        this.userClasspath = classpath;

        // The array must be non-null because the loop iterates it directly. Each call appends to
        // classpathUrls without clearing it, so two calls with two paths each leave four URLs.
        for (String path : classpath) {
            File pathEntry = new File(path);
            try {
                // A path rejected with MalformedURLException is skipped without a log entry,
                // leaving getApplicableClasspath shorter than getUserClasspath.
                classpathUrls.add(ApplicationClassLoaderManager.createClassPathEntry(pathEntry));
            } catch (MalformedURLException e) {
                // skip exception.
            }
        }
    }

    @Override
    public List<URL> getApplicableClasspath() {
        // Returns the live list, which later setUserClasspath calls keep extending.
        return classpathUrls;
    }

    @Override
    public List<InterceptorDefinition> getClassLoaderLifecycleListeners() {
        return classloaderListeners;
    }

    public void setClassLoaderLifecycleListeners(List<InterceptorDefinition> listeners) {
        this.classloaderListeners = listeners;
    }

    /**
     * Appends to whichever list was last set; after setClassLoaderLifecycleListeners that list
     * must be mutable and non-null for this call to work.
     */
    public void addClassLoaderLifecycleListener(InterceptorDefinition listener) {
        this.classloaderListeners.add(listener);
    }

    @Override
    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * LoadTimeWeaver instrument module 묶음.
     *
     * @param instrument
     *            the instrument
     */
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    @Override
    public boolean isLazyInitFilteringRequired() {
        return lazyInitFilteringRequired;
    }

    public void setLazyInitFilteringRequired(boolean lazyInitFilteringRequired) {
        this.lazyInitFilteringRequired = lazyInitFilteringRequired;
    }

    /**
     * Adds the lazy init rule filter.
     *
     * @param filterConf
     *            the filter conf
     */
    public void addLazyInitRuleFilter(ITypeFilter filterConf) {
        try {
            // ANNOTATION and ASSIGNABLE expressions are class names resolved through the calling
            // thread's context class loader, so this must run where that loader can see them;
            // ASPECTJ filters get the same loader.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            TypeFilter filter = null;

            // A type other than these four leaves filter null, and the configuration is then
            // ignored without a log entry.
            if (TypeFilterExp.Type.ANNOTATION == filterConf.getType()) {
                filter = new AnnotationTypeFilter((Class) classLoader.loadClass(filterConf.getExpression()));
            } else if (TypeFilterExp.Type.ASPECTJ == filterConf.getType()) {
                filter = new AspectJTypeFilter(filterConf.getExpression(), classLoader);
            } else if (TypeFilterExp.Type.ASSIGNABLE == filterConf.getType()) {
                filter = new AssignableTypeFilter(classLoader.loadClass(filterConf.getExpression()));
            } else if (TypeFilterExp.Type.REGEX == filterConf.getType()) {
                filter = new RegexPatternTypeFilter(Pattern.compile(filterConf.getExpression()));
            }

            if (filter != null) {
                // A rule other than INCLUDE or EXCLUDE also drops the built filter silently.
                if (TypeFilterExp.Rule.INCLUDE == filterConf.getRule()) {
                    this.includeLazyInitFilters.add(filter);
                } else if (TypeFilterExp.Rule.EXCLUDE == filterConf.getRule()) {
                    this.excludeLazyInitFilters.add(filter);
                }
            }
        } catch (Throwable th) {
            // Reached on any failure, such as a class that cannot be loaded or an invalid regex;
            // the filter is dropped and the exception is not rethrown.
            logger.warn("excpetion lazy init rule filter configuration is failed.", th);
        }
    }

    /* (non-Javadoc)
     * @see bxm.instance.loader.ApplicationLoader#checkLazyInitRuleFilter(java.lang.String, bxm.instance.loader.resource.ResourceLoader)
     */
    @Override
    public boolean checkLazyInitRuleFilter(String className, ResourceLoader loader) {
        try {
            // Exclusions are checked first so they take priority: a class matched by both an
            // exclude filter and an include filter yields false.
            for (TypeFilter exFilter : this.excludeLazyInitFilters) {
                // A metadata reader is requested from the loader again for every filter tried, not
                // once per call.
                if (exFilter.match(loader.getMetadataReader(className), loader)) {
                    return false;
                }
            }

            // With no exclude match, the first include filter that matches returns true and the
            // rest are not tried.
            for (TypeFilter inFilter : this.includeLazyInitFilters) {
                if (inFilter.match(loader.getMetadataReader(className), loader)) {
                    return true;
                }
            }
        } catch (Throwable th) {
            // skip exception
        }

        // False covers three cases: no filters configured, no include match, and any exception
        // while reading metadata or matching, for example an unknown class name.
        return false;
    }

    public void setApplicationInitializerReference(ApplicationInitializerReference reference) {
        this.initializerReference = reference;
    }

    @Override
    public ApplicationInitializerReference getApplicationInitailizerReference() {
        // Returns what setApplicationInitializerReference stored, which is null by default.
        return initializerReference;
    }

    /**
     * 현재 애플리케이션에 대해서 독립적인 ClassLoader 구현체를 가져 온다. 현재 DelegateClassLoader위임 방식을 리턴한다.
     *
     * @return the class loader delegate
     */
    @Override
    public ClassLoaderDelegate getClassLoaderDelegate() {
        // Null until setClassLoaderDelegate is called; no default delegate is created in this
        // class.
        return classLoaderDelegate;
    }

    public void setClassLoaderDelegate(ClassLoaderDelegate classLoaderDelegate) {
        this.classLoaderDelegate = classLoaderDelegate;
    }


}
