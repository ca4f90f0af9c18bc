/*
 * Holds one base package pattern together with two sets of class-name patterns, one for inclusion
 * and one for exclusion, as plain configuration data; no code here matches classes against them.
 * Patterns are added one at a time, and duplicates collapse because both collections are HashSets.
 * Equality and hash code cover all three values, so two filters with the same package and the same
 * patterns, added in any order, are equal.
 */
package bxm.instance.support;

import java.util.HashSet;
import java.util.Set;

/**
 * 探索対象にするクラスフィルソース情報の設定。
 * 
 * <p>
 * {@code basePackagePatter}：ベースパッケージ
 * <p>
 * {@code includeClassNamePatterns}：クラスフィルここにマッチした場合、対象になる。
 * <p>
 * {@code excludeClassNamePatterns}：クラスフィルここにマッチした場合、対象にならない、includeの下位フィルになる。
 * 
 * 
 */
public class BasePackageFilter {

    /**
     * ベースパッケージ名
     */
    private String basePackagePattern;

    /**
     * クラスフィルterこにマッチした場合、対象になる。
     */
    private Set<String> includeClassNamePatterns = new HashSet<String>();

    /**
     * クラスフィルterこにマッチした場合、対象にならない、includeの下位フィルになる。
     */
    private Set<String> excludeClassNamePatterns = new HashSet<String>();

    /**
     * BasePackageFilter構築子。
     * <p>
     * BasePackageを初期化するのみ。
     * 
     * @param basePackage
     *            このBasePackageフィルtが担当するベースパッケージ名
     */
    public BasePackageFilter(String basePackage) {
        // The base package is stored as given; a null value is allowed and is handled by equals
        // and hashCode.
        this.basePackagePattern = basePackage;
    }

    /**
     * 対象として追加するパスフィルタを追加する
     * 
     * 
     * @param includeClassNamePattern
     *            対象として追加するパスフィルタ
     */
    public void addIncludeClassNamePattern(String includeClassNamePattern) {
        // Adding a pattern that is already present leaves the set unchanged.
        includeClassNamePatterns.add(includeClassNamePattern);
    }

    /**
     * 対象からexcludeするパスフィルタを追加する。
     * 
     * @param excludeClassNamePattern
     *            対象からexcludeするパスフィルタ
     */
    public void addExcludeClassNamePattern(String excludeClassNamePattern) {
        excludeClassNamePatterns.add(excludeClassNamePattern);
    }

    /**
     * 現在のファイルが担当されるBasePakageの名前を取得する。
     * 
     * @return パッケージ名
     */
    public String getBasePackagePattern() {
        return basePackagePattern;
    }

    /**
     * 対象として追加するパスフィルタを返す。
     * 
     * 
     * @return 対象として追加するパスフィルタ
     */
    public Set<String> getIncludeClassNamePatterns() {
        // Returns the live set, not a copy. Changes made through it alter this filter's equals and
        // hashCode results, so a filter should not be changed while it sits in a hash-based
        // collection.
        return includeClassNamePatterns;
    }

    /**
     * 対象からexcludeするパスフィルタを返す。
     * 
     * @return 対象からexcludeするパスフィルタ
     */
    public Set<String> getExcludeClassNamePatterns() {
        return excludeClassNamePatterns;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines package, exclude set and include set in that order with multiplier 31. Example:
        // a null package with both sets empty gives 31*1+0=31, then 31*31+0=961, then
        // 961*31+0=29791.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((basePackagePattern == null) ? 0 : basePackagePattern.hashCode());
        result = prime
                * result
                + ((excludeClassNamePatterns == null) ? 0 : excludeClassNamePatterns.hashCode());
        result = prime
                * result
                + ((includeClassNamePatterns == null) ? 0 : includeClassNamePatterns.hashCode());
        return result;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // BasePackageFilter.
        if (getClass() != obj.getClass())
            return false;
        BasePackageFilter other = (BasePackageFilter) obj;
        // Each field is compared in a null-aware way; set equality ignores insertion order.
        if (basePackagePattern == null) {
            if (other.basePackagePattern != null)
                return false;
        } else if (!basePackagePattern.equals(other.basePackagePattern))
            return false;
        if (excludeClassNamePatterns == null) {
            if (other.excludeClassNamePatterns != null)
                return false;
        } else if (!excludeClassNamePatterns.equals(other.excludeClassNamePatterns))
            return false;
        if (includeClassNamePatterns == null) {
            if (other.includeClassNamePatterns != null)
                return false;
        } else if (!includeClassNamePatterns.equals(other.includeClassNamePatterns))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The sets are printed with their own toString, so element order follows HashSet iteration
        // order.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[BasePackageFilter:");
        buffer.append(" basePackagePattern: ");
        buffer.append(basePackagePattern);
        buffer.append(" includeClassNamePatterns: ");
        buffer.append(includeClassNamePatterns);
        buffer.append(" excludeClassNamePatterns: ");
        buffer.append(excludeClassNamePatterns);
        buffer.append("]");
        return buffer.toString();
    }

}
