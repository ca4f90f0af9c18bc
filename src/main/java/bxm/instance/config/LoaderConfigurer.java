/*
 * Turns a loader configuration element into a FrameworkApplicationLoader. It copies scalar
 * settings, switches and paths onto a new loader. It then builds nested parts by handing
 * sub-elements to other configurers: class loader lifecycle listeners, instrumentation and
 * lazy-init type filters. The listeners are sorted by order once they have all been added. Last,
 * it creates an optional initializer reference by reflection and an optional class loader
 * delegation policy. Type and config checks run first, so nothing is built for an unsupported
 * request.
 */
package bxm.instance.config;

import bxm.InterceptorDefinition;
import bxm.app.ApplicationInitializerReference;
import bxm.common.instance.config.EnvironmentType;
import bxm.common.instance.config.LifecycleListenerType;
import bxm.common.instance.config.OnOffType;
import bxm.common.instance.config.TypeFilterType;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.TypeUtils;
import bxm.instance.NestedRuntimeException;
import bxm.instance.filter.TypeFilterDefinition;
import bxm.instance.instrument.ApplicationInstrumentation;
import bxm.instance.lifecycle.ClassLoaderLifecycleListener;
import bxm.instance.loader.ApplicationLoader;
import bxm.instance.loader.ClassLoaderDelegate;
import bxm.instance.loader.FrameworkApplicationLoader;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bxm.common.instance.config.EnvironmentType.Loaderを基に、
 * 適切な稼動環境ローダーbxm.instance.loader.FrameworkApplicationLoaderを
 * 生成します。
 */

public class LoaderConfigurer extends InstanceConfigurer
{
    private static final long serialVersionUID = -3954845814444442468L;


    // Logger
    private Logger logger = LoggerFactory.getLogger(LoaderConfigurer.class);


    public LoaderConfigurer() {
    }


    /**
    *  @see bxm.instance.config.InstanceConfigurer#configure(Object, Class, boolean)
    */
    @SuppressWarnings("unchecked")
    public <T> T configure(final Object bindingConfig, final Class<T> requiredType, boolean initialize) {

        // check type
        if ( !TypeUtils.isAssignable(ApplicationLoader.class, requiredType)) {
            // Only ApplicationLoader or its subtypes are accepted, because the result is always a
            // FrameworkApplicationLoader cast to the requested type.
            throw new InstanceConfigurationException("not supported type [" + requiredType.getName() + "] "
                    + "required type is [" + ApplicationLoader.class.getName() + "]");
        }

        // config object check
        if ( !(bindingConfig instanceof EnvironmentType.Loader)) {
            throw new InstanceConfigurationException("requested binding config object [" + bindingConfig.getClass().getName() + "] "
                    + "is not supported.");
        }

        EnvironmentType.Loader loaderConf = (EnvironmentType.Loader)bindingConfig;
        FrameworkApplicationLoader loader = new FrameworkApplicationLoader();

        // The configured mode is upper-cased and must then match an ApplicationLoadingMode
        // constant name exactly. For example, "abc" becomes "ABC", and if no such constant exists,
        // Enum.valueOf throws IllegalArgumentException, which is not caught here.
        loader.setLoadingMode(Enum.valueOf(ApplicationLoadingMode.class, loaderConf.getMode().toUpperCase()));

        // A fixed refresh interval wins only when it is strictly greater than
        // ApplicationLoader.MIN_INTERVAL. If it is absent, equal to the minimum or smaller, the
        // schedule expression is used instead, when it has text. If both qualify, the schedule is
        // ignored.
        if (loaderConf.getIntervalMillis() != null && loaderConf.getIntervalMillis() > ApplicationLoader.MIN_INTERVAL) {
            loader.setRefreshInterval(loaderConf.getIntervalMillis());
        } else if (StringUtils.hasText(loaderConf.getScheduled())) {
            loader.setScheduleExpression(loaderConf.getScheduled());
        }
        loader.setAutodeploy(loaderConf.isAutodeploy());
        loader.setDeferredInit(loaderConf.isDeferredInit());
        // A null or non-positive deferred-init interval leaves the loader's own default in place,
        // and the same applies to both deployer limits below.
        if (loaderConf.getDeferredInitInterval() != null && loaderConf.getDeferredInitInterval() > 0L) {
            loader.setDeferredInitInterval(loaderConf.getDeferredInitInterval());
        }
        loader.setLazyInit(loaderConf.isLazyInit());
        loader.setRequestWaitForDeploy(loaderConf.isRequestWaitForDeploy());
        if (loaderConf.getDeployerProcLimit() != null && loaderConf.getDeployerProcLimit().intValue() > 0) {
            loader.setDeployerProcLimit(loaderConf.getDeployerProcLimit());
        }
        if (loaderConf.getDeployerInitLimit() != null && loaderConf.getDeployerInitLimit().intValue() > 0) {
            loader.setDeployerInitLimit(loaderConf.getDeployerInitLimit());
        }
        // These three registry and cache switches are only ever turned off. An absent value or ON
        // leaves the loader's default untouched.
        if (loaderConf.getRegistry() != null && OnOffType.OFF.equals(loaderConf.getRegistry())) {
            loader.setUseInternalRegistryForApplication(false);
        }
        if (loaderConf.getInstanceRegistry() != null && OnOffType.OFF.equals(loaderConf.getInstanceRegistry())) {
            loader.setUseInternalRegistryForInstance(false);
        }
        if (loaderConf.getCacheIoproperties() != null && OnOffType.OFF.equals(loaderConf.getCacheIoproperties())) {
            loader.setCacheServiceIOProperties(false);
        }
        loader.setUseOnlyPredefinedBeanProcessor(loaderConf.isUseonlyPredefBeanprocs());
        loader.setNouseSnapshot(loaderConf.isNouseSnapshot());
        loader.setUseLastmodifiedCache(loaderConf.isUseLastmodifiedCache());
        loader.setSessionfactoryLazyinit(loaderConf.isSessionfactoryLazyinit());
        loader.setInstrumentableMetadataCachesizePerApplication(loaderConf.getApplicationInstrumentableMetadataCachesize());
        loader.setClassTransformerMetadataCachesizePerApplication(loaderConf.getApplicationClasstransformerMetadataCachesize());
        loader.setApplicationHome(loaderConf.getApplicationHome());

        // Target applications are given one per line. The resulting set drops duplicate names, and
        // when the text yields no tokens, no target set is installed.
        String[] targetApplications = StringUtils.tokenizeToStringArray(loaderConf.getTargetApplications(), System.getProperty("line.separator"));
        if (targetApplications != null && targetApplications.length > 0) {
            Set<String> apps = new HashSet<String>();
            for (String app : targetApplications) {
                apps.add(app);
            }
            loader.setTargetApplications(apps);
        }

        if (StringUtils.hasText(loaderConf.getLibraryHome())) {
            loader.setLibraryHome(StringUtils.tokenizeToStringArray(loaderConf.getLibraryHome(),
              File.pathSeparator));
        }

        if (StringUtils.hasText(loaderConf.getUserClasspath())) {
            // The delimiter argument here combines the platform line separator and
            // File.pathSeparator, unlike the library home above, which uses the path separator
            // alone.
            loader.setUserClasspath(StringUtils.tokenizeToStringArray(loaderConf.getUserClasspath(),
              System.getProperty("line.separator") + File.pathSeparator));
        }

        List<LifecycleListenerType> listeners = loaderConf.getClassloaderListener();
        for (LifecycleListenerType listnerConf : listeners) {
            // Each listener is built by LifecycleListenerConfigurer with
            // ClassLoaderLifecycleListener as the required type, so that class must be assignable
            // to InterceptorDefinition and have a no-argument constructor.
            ClassLoaderLifecycleListener listener =
                new LifecycleListenerConfigurer().applyConfiguration(listnerConf, ClassLoaderLifecycleListener.class, initialize);
            loader.addClassLoaderLifecycleListener(listener);
        }
        // インターセプタの実行順序を決定する
        sortListeners(loader.getClassLoaderLifecycleListeners());

        if (loaderConf.getInstrument() != null) {
            loader.setInstrument(new InstrumentConfigurer().applyConfiguration(loaderConf.getInstrument(), ApplicationInstrumentation.class,
                    initialize));
        }

        // The mere presence of the lazy-init rules element turns filtering on, even when it holds
        // no type filters.
        if (loaderConf.getLazyInitRules() != null) {
            loader.setLazyInitFilteringRequired(true);
            List<TypeFilterType> filterConfs = loaderConf.getLazyInitRules().getTypefilter();
            for (TypeFilterType typeFilterConf : filterConfs) {
                loader.addLazyInitRuleFilter(new TypeFilterConfigurer().applyConfiguration(typeFilterConf, TypeFilterDefinition.class, initialize));
            }
        }

        if (loaderConf.getInitializerReference() != null) {
            // The initializer class is resolved through the default class loader and created with
            // its no-argument constructor. A missing class, a failed construction or a class that
            // is not an ApplicationInitializerReference all end as NestedRuntimeException.
            ClassLoader loaderToUse = ClassUtils.getDefaultClassLoader();
            try {
                ApplicationInitializerReference referenceImpl = (ApplicationInitializerReference)loaderToUse.loadClass(loaderConf.getInitializerReference().getClassname()).newInstance();
                loader.setApplicationInitializerReference(referenceImpl);
            } catch (Throwable th) {
                throw new NestedRuntimeException("ApplicationInitializerReference initialization is failed.", th);
            }
        }

        EnvironmentType.Loader.ClassloaderDelegate classloaderDelegateConf = loaderConf.getClassloaderDelegate();
        if (classloaderDelegateConf != null) {
            ClassLoaderDelegate classloaderDelegate = new ClassLoaderDelegate();

            classloaderDelegate.setParentFirst(classloaderDelegateConf.isParentFirst());

            // Include and exclude patterns are read only in parent-first mode and are ignored
            // otherwise. An invalid regular expression makes Pattern.compile throw
            // PatternSyntaxException out of this method.
            if (classloaderDelegateConf.isParentFirst()) {
                List<EnvironmentType.Loader.ClassloaderDelegate.Include> includes = classloaderDelegateConf.getInclude();
                if ((includes != null) && (includes.size() > 0)) {
                    for (EnvironmentType.Loader.ClassloaderDelegate.Include include : includes) {
                        classloaderDelegate.addIncludeClassNamePattern(Pattern.compile(include.getPattern()));
                    }
                }

                List<EnvironmentType.Loader.ClassloaderDelegate.Exclude> excludes = classloaderDelegateConf.getExclude();
                if ((excludes != null) && (excludes.size() > 0)) {
                    for (EnvironmentType.Loader.ClassloaderDelegate.Exclude exclude : excludes) {
                        classloaderDelegate.addExcludeClassNamePattern(Pattern.compile(exclude.getPattern()));
                    }
                }
            }

            loader.setClassLoaderDelegate(classloaderDelegate);
        }

        // ApplicationLoader生成完了
        return (T)loader;
    }

    /**
     * FrameworkApplicationLoaderクラスが有するClassLoaderLifecycleListener
     * ベースの処理実行順序をorderの小さいものから大きいものへ並べ替える。
     * @param listeners ClassLoaderLifecycleListener
     */
    private void sortListeners(List<InterceptorDefinition> listeners) {

        // Sorts the list returned by the getter in place. Collections.sort is stable, so listeners
        // with equal order keep their configuration order.
        Collections.sort(listeners, new Comparator<InterceptorDefinition>() {
            /**
             * {@inheritDoc}
             */
            public int compare(InterceptorDefinition one, InterceptorDefinition two) {
                // A negative difference puts the first listener earlier. For example, orders 10
                // and 3 give 7, so the listener with order 3 runs first.
                return one.getOrder() - two.getOrder();
            }
        });
    }


}
