/*
 * Mutable holder of the type filters that drive class preloading; the list starts empty and grows
 * one filter at a time.
 */
package bxm.app;

import bxm.instance.support.ITypeFilter;

import java.util.LinkedList;
import java.util.List;

/**
 * アプリケーション設定プリロード用の設定クラス
 */
public class ApplicationClassPreloading implements Preloading {

    private List<ITypeFilter> filters = new LinkedList<>();

    @Override
    public List<ITypeFilter> getTypeFilters() {
        return filters;
    }

    /**
     * Stores the given list itself, so a later addTypeFilter writes into the caller's list.
     */
    public void setTypeFilters(List<ITypeFilter> typeFilters) {
        this.filters = typeFilters;
    }

    public void addTypeFilter(final ITypeFilter typeFilter) {
        this.filters.add(typeFilter);
    }

}
