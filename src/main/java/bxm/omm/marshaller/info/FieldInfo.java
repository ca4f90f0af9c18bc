package bxm.omm.marshaller.info;

import bxm.omm.annotation.BxmOmm_Field;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * One annotated field of a message class: the reflective field, its declared type, the classes
 * of its generic type arguments and its layout annotation.
 */
public class FieldInfo {

	private final Field field;

	private final Class<?> type;

	private final Class<?>[] argumentClasses;

	private final BxmOmm_Field annotation;

	public FieldInfo(Field field) {
		this.field = field;
		this.type = field.getType();
		this.annotation = field.getAnnotation(BxmOmm_Field.class);
		Type generic = field.getGenericType();
		if (generic instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
			argumentClasses = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				argumentClasses[i] = toClass(args[i]);
			}
		} else {
			argumentClasses = null;
		}
		field.setAccessible(true);
	}

	/**
	 * Raw class of a type argument; a wildcard gives its upper bound, a type variable Object.
	 */
	private static Class<?> toClass(Type t) {
		if (t instanceof Class) {
			return (Class<?>) t;
		}
		if (t instanceof ParameterizedType) {
			return toClass(((ParameterizedType) t).getRawType());
		}
		if (t instanceof WildcardType) {
			return toClass(((WildcardType) t).getUpperBounds()[0]);
		}
		return Object.class;
	}

	public Field getField() {
		return field;
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * @return classes of the generic type arguments, or null if the field type is not parameterized
	 */
	public Class<?>[] getArgumentClasses() {
		return argumentClasses;
	}

	public BxmOmm_Field getAnnotation() {
		return annotation;
	}

	public String getName() {
		return field.getName();
	}
}
