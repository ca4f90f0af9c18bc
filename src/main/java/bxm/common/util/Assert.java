/*
 * Checks arguments and state, throwing IllegalArgumentException, or IllegalStateException for
 * state, with either a given message or a default one. The variants without a message delegate to
 * the forms that take one.
 */
package bxm.common.util;

import java.util.Collection;

/**
 * Argument and state assertions. Every failure is an unchecked exception.
 */
public abstract class Assert {

	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notNull(Object object) {
		notNull(object, "[Assertion failed] - this argument is required; it must not be null");
	}

	public static void hasText(String text, String message) {
		if (!StringUtils.hasText(text)) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void hasText(String text) {
		hasText(text, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
	}

	public static void state(boolean expression) {
		if (!expression) {
			throw new IllegalStateException("[Assertion failed] - this state invariant must be true");
		}
	}

	public static void notEmpty(Collection<?> collection) {
		// CollectionUtils.isEmpty treats null as empty, so a null collection fails as well.
		if (CollectionUtils.isEmpty(collection)) {
			throw new IllegalArgumentException("[Assertion failed] - this collection must not be empty: it must contain at least 1 element");
		}
	}

	public static void isAssignable(Class<?> superType, Class<?> subType, String message) {
		notNull(superType, "Type to check against must not be null");
		// A null superType fails first with a fixed message, while a null or unassignable subType
		// fails with the caller's message.
		if (subType == null || !superType.isAssignableFrom(subType)) {
			throw new IllegalArgumentException(message);
		}
	}
}
