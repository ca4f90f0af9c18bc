/*
 * Decides from include and exclude name patterns which classes take part in preloading.
 * applyPreloadingFilters must run first: it sorts the configured type filters into two lists that
 * start empty and are only ever appended to. The check methods then match Ant-style patterns
 * against either a given name or the class name read from a resource's metadata. Exclusion is
 * always consulted before inclusion.
 */
package bxm.app;

import bxm.instance.config.TypeFilterExp;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.AntPathMatcher;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.support.ITypeFilter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class or Resourceフィルタ
 */
public class ApplicationPreloadingFilter {

    private Logger logger = LoggerFactory.getLogger(ApplicationPreloadingFilter.class);

    private AntPathMatcher matcher = new AntPathMatcher();

    /**
     * Patterns accumulate across calls to applyPreloadingFilters; applying the same configuration
     * twice duplicates them without changing any match result.
     */
    private final List<String> includeNames = new LinkedList<String>();

    private final List<String> excludeNames = new LinkedList<String>();

    private final ClassLoaderRef classLoaderRef;

    public ApplicationPreloadingFilter(ClassLoaderRef classloaderRef) {
        this.classLoaderRef = classloaderRef;
    }

    /**
     * プリロード対象のフィルタを設定する。
     *
     */
    public void applyPreloadingFilters(Preloading conf)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        // Filters whose rule is neither INCLUDE nor EXCLUDE are ignored.
        for (ITypeFilter filterConf : conf.getTypeFilters()) {

            if (TypeFilterExp.Rule.INCLUDE == filterConf.getRule()) {
                includeNames.add(filterConf.getExpression());
            } else if (TypeFilterExp.Rule.EXCLUDE == filterConf.getRule()) {
                excludeNames.add(filterConf.getExpression());
            }
        }
    }

    /**
     * リソースロケーターの設定ファイル解釈・検索時、Resourceに定義された型情報を検査し、除外対象クラスかチェックする。
     *
     * @param resource 定義ファイルから解釈されたリソース
     */
    public boolean checkIfNotPreloadableClass(Resource resource) {

        // Answers only whether an exclude pattern matches, so include patterns play no part. If
        // the metadata cannot be read, the failure is logged and the class is reported as not
        // excluded.
        try {

            MetadataReader reader = classLoaderRef.getResourceLoader().getMetadataReader(resource);

            for (String exPattern : excludeNames) {

                if (matcher.match(exPattern, reader.getClassMetadata().getClassName())) {
                    return true;
                }
            }
        } catch (IOException e) {
            logger.warn("[{}] checkIfNotPreloadableClass failed.", resource.getFileName(), e);
        }

        return false;
    }

    /**
     * Applies the same exclusion test to a name the caller supplies, so no metadata is read and no
     * IOException can arise.
     */
    public boolean checkIfNotPreloadableClass(String name) {

        for (String exPattern : excludeNames) {

            if (matcher.match(exPattern, name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * リソースロケーターの設定ファイル解釈・検索時、Resourceに定義された型情報を検査し、対象クラスかチェックする。
     *
     * @param resource 定義ファイルから解釈されたリソース
     */
    public boolean checkIfPreloadableClass(Resource resource) {

        // Exclusion takes precedence: a class matching both an exclude and an include pattern is
        // rejected. A class matching no include pattern is also rejected, as is any resource whose
        // metadata cannot be read.
        try {

            MetadataReader reader = classLoaderRef.getResourceLoader().getMetadataReader(resource);

            for (String exPattern : excludeNames) {

                if (matcher.match(exPattern, reader.getClassMetadata().getClassName())) {
                    return false;
                }
            }

            for (String inPattern : includeNames) {

                if (matcher.match(inPattern, reader.getClassMetadata().getClassName())) {
                    return true;
                }
            }
        } catch (IOException e) {
            logger.warn("[{}] checkIfPreloadableClass failed.", resource.getFileName(), e);
        }

        return false;
    }


    /**
     * Applies the same rule to a name the caller supplies; with no include patterns configured,
     * every name returns false.
     */
    public boolean checkIfPreloadableClass(String name) {

        for (String exPattern : excludeNames) {
            if (matcher.match(exPattern, name)) {
                return false;
            }
        }

        for (String inPattern : includeNames) {
            if (matcher.match(inPattern, name)) {
                return true;
            }
        }

        return false;

    }

}
