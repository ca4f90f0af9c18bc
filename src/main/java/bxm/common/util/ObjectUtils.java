package bxm.common.util;

/**
 * Object utilities.
 */
public abstract class ObjectUtils {

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(Object o1, Object o2) {
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}
}
