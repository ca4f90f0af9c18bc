/*
 * Orders objects so that PriorityOrdered instances come before all others, then by ascending
 * getOrder value. Objects that do not implement Ordered count as lowest precedence. The static
 * sort helpers apply the shared INSTANCE to a list or an array.
 */
package bxm.transaction.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * bxm/transaction/support/OrderComparator.java
 */
public class OrderComparator implements Comparator<Object> {
	// order관련 static instance
	public static OrderComparator INSTANCE = new OrderComparator();

	/**
	 * 2개 객체의 order체크
	 */
	@Override
	public int compare(Object one, Object two) {
		boolean pone = (one instanceof PriorityOrdered);
		boolean ptwo = (two instanceof PriorityOrdered);
		// A PriorityOrdered object wins whatever its order value; when both or neither are
		// PriorityOrdered, the numeric comparison decides.
		if (pone && !ptwo) {
			return -1;
		} else if (ptwo && !pone) {
			return 1;
		}

		// The values are compared with < and > rather than subtracted, because the precedence
		// constants span the whole int range and a subtraction could overflow.
		int ione = getOrder(one);
		int itwo = getOrder(two);

		// the smaller value has higher priority
		return (ione < itwo) ? -1 : ((ione > itwo) ? 1 : 0);
	}

	/**
	 * order값을 가져온다.
	 */
	protected int getOrder(Object obj) {
		return (obj instanceof Ordered ? ((Ordered) obj).getOrder() : Ordered.LOWEST_PRECEDENCE);
	}

	/**
	 * order기준 정렬
	 */
	public static void sort(List<?> list) {
		if (list.size() > 1) {
			Collections.sort(list, INSTANCE);
		}
	}

	/**
	 * order기준 정렬
	 */
	public static void sort(Object[] array) {
		if (array.length > 1) {
			Arrays.sort(array, INSTANCE);
		}
	}
}
