package bxm.app;

import bxm.instance.support.ITypeFilter;

import java.util.List;

/**
 * pre-loading 대상 클래스(클래스리소스)를 결정하기 위한 인터페이스입니다.
 */
public interface Preloading {

	/**
	 * These filters decide which class resources are pre-loaded.
	 */
	List<ITypeFilter> getTypeFilters();
}
