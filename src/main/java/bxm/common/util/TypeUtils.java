package bxm.common.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Type utilities.
 */
public abstract class TypeUtils {

	/**
	 * Whether a value of rhsType can be assigned to lhsType. Parameterized types are compared by
	 * their raw types; type arguments are not checked.
	 */
	public static boolean isAssignable(Type lhsType, Type rhsType) {
		Assert.notNull(lhsType, "Left-hand side type must not be null");
		Assert.notNull(rhsType, "Right-hand side type must not be null");
		if (lhsType.equals(rhsType) || Object.class == lhsType) {
			return true;
		}
		Class<?> lhsClass = rawClass(lhsType);
		Class<?> rhsClass = rawClass(rhsType);
		return lhsClass != null && rhsClass != null && ClassUtils.isAssignable(lhsClass, rhsClass);
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() instanceof Class) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		return null;
	}
}
