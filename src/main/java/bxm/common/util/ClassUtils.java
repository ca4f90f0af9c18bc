package bxm.common.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Class related utilities.
 */
public abstract class ClassUtils {

	private static final char PACKAGE_SEPARATOR = '.';

	private static final char PATH_SEPARATOR = '/';

	private static final char INNER_CLASS_SEPARATOR = '$';

	/** Wrapper type to primitive type, void included. */
	private static final Map<Class<?>, Class<?>> primitiveWrapperTypeMap = new IdentityHashMap<Class<?>, Class<?>>(9);

	/** Primitive type to wrapper type, void included. */
	private static final Map<Class<?>, Class<?>> primitiveTypeToWrapperMap = new IdentityHashMap<Class<?>, Class<?>>(9);

	static {
		primitiveWrapperTypeMap.put(Boolean.class, boolean.class);
		primitiveWrapperTypeMap.put(Byte.class, byte.class);
		primitiveWrapperTypeMap.put(Character.class, char.class);
		primitiveWrapperTypeMap.put(Double.class, double.class);
		primitiveWrapperTypeMap.put(Float.class, float.class);
		primitiveWrapperTypeMap.put(Integer.class, int.class);
		primitiveWrapperTypeMap.put(Long.class, long.class);
		primitiveWrapperTypeMap.put(Short.class, short.class);
		primitiveWrapperTypeMap.put(Void.class, void.class);
		for (Map.Entry<Class<?>, Class<?>> entry : primitiveWrapperTypeMap.entrySet()) {
			primitiveTypeToWrapperMap.put(entry.getValue(), entry.getKey());
		}
	}

	/**
	 * The thread context class loader, else the loader of this class, else the system class
	 * loader. Never null.
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader cl = null;
		try {
			cl = Thread.currentThread().getContextClassLoader();
		} catch (Throwable ex) {
			// falls back below
		}
		if (cl == null) {
			cl = ClassUtils.class.getClassLoader();
			if (cl == null) {
				cl = ClassLoader.getSystemClassLoader();
			}
		}
		return cl;
	}

	/** "a.b.C" gives "a/b/C". A name already in path form is returned unchanged. */
	public static String convertClassNameToResourcePath(String className) {
		return className.replace(PACKAGE_SEPARATOR, PATH_SEPARATOR);
	}

	/** "a/b/C" gives "a.b.C". */
	public static String convertResourcePathToClassName(String resourcePath) {
		return resourcePath.replace(PATH_SEPARATOR, PACKAGE_SEPARATOR);
	}

	/**
	 * The class name without its package, from a binary ("a.b.C") or an internal ("a/b/C") name.
	 * An inner class gives "Outer.Inner".
	 */
	public static String getShortName(String className) {
		int lastSeparator = Math.max(className.lastIndexOf(PACKAGE_SEPARATOR), className.lastIndexOf(PATH_SEPARATOR));
		return className.substring(lastSeparator + 1).replace(INNER_CLASS_SEPARATOR, PACKAGE_SEPARATOR);
	}

	public static String getShortName(Class<?> clazz) {
		return getShortName(clazz.getName());
	}

	/**
	 * Whether rhsType can be assigned to lhsType, counting a primitive and its wrapper as
	 * assignable to each other.
	 */
	public static boolean isAssignable(Class<?> lhsType, Class<?> rhsType) {
		if (lhsType.isAssignableFrom(rhsType)) {
			return true;
		}
		if (lhsType.isPrimitive()) {
			return lhsType == primitiveWrapperTypeMap.get(rhsType);
		}
		Class<?> resolvedWrapper = primitiveTypeToWrapperMap.get(rhsType);
		return resolvedWrapper != null && lhsType.isAssignableFrom(resolvedWrapper);
	}

	/** Whether value can be assigned to type. null is assignable to every non-primitive type. */
	public static boolean isAssignableValue(Class<?> type, Object value) {
		return (value != null ? isAssignable(type, value.getClass()) : !type.isPrimitive());
	}

	/** Whether the class can be loaded, without initializing it, through the given loader. */
	public static boolean isPresent(String className, ClassLoader classLoader) {
		try {
			Class.forName(className, false, classLoader != null ? classLoader : getDefaultClassLoader());
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}

	/** Whether the class is a primitive, void included, or a primitive wrapper. */
	public static boolean isPrimitiveOrWrapper(Class<?> clazz) {
		return clazz.isPrimitive() || primitiveWrapperTypeMap.containsKey(clazz);
	}
}
