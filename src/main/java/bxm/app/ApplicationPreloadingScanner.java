/*
 * Loads into a class loader every class named by an INCLUDE filter of the preloading
 * configuration, skipping classes the filter marks as excluded. Exclusion is decided only through
 * the filter, so its lists must already be filled for any exclude to apply. Each class that loads
 * is counted, while load failures are logged and skipped.
 */
package bxm.app;

import bxm.common.util.ClassUtils;
import bxm.common.util.SystemPropertyUtils;
import bxm.common.util.SystemUtils;
import bxm.instance.config.TypeFilterExp;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.support.ITypeFilter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プリロード対象scan用クラス
 */
public class ApplicationPreloadingScanner {

    private Logger logger = LoggerFactory.getLogger(ApplicationPreloadingScanner.class);

    private String resourcePattern = "**/*.class";

    private ApplicationPreloadingFilter filter = null;

    private Preloading preloading = null;

    public ApplicationPreloadingScanner(final ApplicationPreloadingFilter filter, final Preloading preloading) {
        this.filter = filter;
        this.preloading = preloading;
    }

	/**
	 * INCLUDEフィルタに該当するクラスリソースをスキャンし、除外対象以外をClassLoaderに読み込む。
	 *
	 * @param loaderRef ClassLoaderRef
	 *
	 * @return 読み込んだクラス数
	 *
	 * @throws IOException {@link ResourceLoader#getResources}
	 */
    public int scanResources(final ClassLoaderRef loaderRef) throws IOException {

        int count = 0;

        ResourceLoader loader = loaderRef.getResourceLoader();

        String path = "classpath*:" + this.resolveBasePackage("") + "/" + this.resourcePattern;

        for (ITypeFilter filterConf : preloading.getTypeFilters()) {

            if (TypeFilterExp.Rule.INCLUDE == filterConf.getRule()) {

                // Each INCLUDE expression is converted to a resource path, given a .class suffix
                // and looked up under the classpath*: prefix, so one expression can yield several
                // resources.
                path = "classpath*:" + ClassUtils.convertClassNameToResourcePath(filterConf.getExpression()) + ".class";

                Resource[] resources = loader.getResources(path);

                for (Resource resource : resources) {

                    // Only exclusion is checked here, because inclusion is implied by the resource
                    // having come from an INCLUDE expression.
                    if (filter.checkIfNotPreloadableClass(resource)) {
                        continue;
                    }

                    String classname = loader.getMetadataReader(resource).getClassMetadata().getClassName();

                    // Verbose loader mode raises the per-class message from debug to info.
                    if (SystemUtils.isLoaderVerbose()) {
                        logger.info("class [{}] will be preloaded.", classname, resource.getURL());
                    } else {
                        logger.debug("class [{}] will be preloaded.", classname, resource.getURL());
                    }

                    // Catches Throwable, so a class that fails to load, including through linkage
                    // errors, is logged and skipped without stopping the scan; only successful
                    // loads raise the count.
                    try {
                        loaderRef.getClassLoader().loadClass(classname);
                        ++count;
                    } catch (Throwable th) {
                        logger.warn("preloadable class [{}] can not be loaded. because [{}]", classname, th.getMessage());
                    }
                }
            }
        }

        return count;
    }


    /**
     * Resolves placeholders in the base package before converting it to a resource path.
     */
    private String resolveBasePackage(final String base) {
        return ClassUtils.convertClassNameToResourcePath(SystemPropertyUtils.resolvePlaceholders(base));
    }

}
