package bxm.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collection utilities.
 */
public abstract class CollectionUtils {

	/** A fixed-size list view of the array. A null array gives an empty list. */
	public static <T> List<T> arrayToList(T[] source) {
		if (source == null) {
			return Collections.emptyList();
		}
		return Arrays.asList(source);
	}

	/** true for null or an empty collection. */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
