package bxm.instance.loader;

import bxm.instance.support.BasePackageFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * BeanCandidateScanner에서 지원하는 Additional 패턴 관련 정의 형식
 * 
 */
public class BeanCandidateScannerSupport {
    /**
     * Keyed by base package pattern, so adding a second filter with the same pattern replaces the
     * first.
     */
    private Map<String, BasePackageFilter> basePackages = new HashMap<String, BasePackageFilter>();
    private List<AdditionalBeanCandidatePatternResolver> resolvers = new ArrayList<AdditionalBeanCandidatePatternResolver>();

    /**
     * Allows for registration of additional scan-filters, in support of a specific base package.
     * 
     * @param basePackage
     *            the base package filter, keyed by its base package pattern
     */
    public void addBasePackageFilter(BasePackageFilter basePackage) {
        basePackages.put(basePackage.getBasePackagePattern(), basePackage);
    }

    /**
     * Gets the base packagef base package filters.
     * 
     * @return the package & filters
     */
    public Map<String, BasePackageFilter> getBasePackagefBasePackageFilters() {
        // Returns the live map, not a copy.
        return basePackages;
    }

    /**
     * Adds the pattern resolver.
     * 
     * @param resolver
     *            the additional bean candidate pattern resolver
     */
    public void addPatternResolver(AdditionalBeanCandidatePatternResolver resolver) {
        this.resolvers.add(resolver);
    }

    /**
     * Additional candidate class names.
     * 
     * @param className
     *            the class name
     * @return the string[]
     */
    public String[] additionalCandidateClassNames(String className) {
        // One name per resolver, in registration order, with duplicates kept. A resolver whose
        // pattern does not match yields the input name itself. With no resolvers the result is an
        // empty array.
        List<String> names = new ArrayList<String>();

        for (AdditionalBeanCandidatePatternResolver resolver : this.resolvers) {
            names.add(resolver.resolveAdditionalClassName(className));
        }

        return names.toArray(new String[names.size()]);
    }
}
