package bxm.transaction.support;

/**
 * bxm/transaction/support/Ordered.java
 */
public interface Ordered {
	// 최상위 우선 관계
	int HIGHEST_PRECEDENCE = Integer.MIN_VALUE;

	// 최하위 우선 관계
	int LOWEST_PRECEDENCE = Integer.MAX_VALUE;

	/**
	 * 우선 관계 설정값
	 */
	int getOrder();
}
