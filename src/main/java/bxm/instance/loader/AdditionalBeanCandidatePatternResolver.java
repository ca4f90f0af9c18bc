package bxm.instance.loader;

import bxm.common.util.Assert;

/**
 *
 *  클래스명 패턴을 치환해서 추가 bean 후보 클래스명을 구하는 resolver
 * 
 */
public class AdditionalBeanCandidatePatternResolver {
    /**
     * Used as a regular expression by String.replaceFirst, not as a literal prefix.
     */
    private String classNamePattern;
    private String replaceNamePattern;

    /**
     * Instantiates a new additional bean candidate pattern resolver.
     *
     * @param classNamePattern
     *            the class name pattern
     * @param replaceNamePattern
     *            the replace name pattern
     */
    public AdditionalBeanCandidatePatternResolver(String classNamePattern, String replaceNamePattern) {
        this.classNamePattern = classNamePattern;
        this.replaceNamePattern = replaceNamePattern;
    }

    /**
     * Gets the class name pattern.
     *
     * @return the class name pattern
     */
    public String getClassNamePattern() {
        return classNamePattern;
    }

    /**
     * Gets the replace name pattern.
     *
     * @return the replace name pattern
     */
    public String getReplaceNamePattern() {
        return replaceNamePattern;
    }

    /**
     * Resolve additional class name.
     *
     * @param className
     *            the class name
     * @return the string
     */
    public String resolveAdditionalClassName(String className) {
        Assert.hasText(className);
        // Only the first regex match is replaced. The replacement may use group references such as
        // $1. A name the pattern does not match is returned unchanged. For example, pattern
        // "Impl$" with replacement "Proxy" turns "a.FooImpl" into "a.FooProxy".
        return className.replaceFirst(classNamePattern, replaceNamePattern);
    }
}
