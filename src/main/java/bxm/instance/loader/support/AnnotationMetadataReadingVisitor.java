/*
 * Collects, through ASM visitor callbacks, the class name, supertypes, abstract and nesting flags,
 * and the annotations on the class, its fields and its methods, and then serves them as queries.
 * Class and method annotation attributes are gathered by nested AttributesVisitors and stored when
 * each annotation ends, after the defaults declared by the annotation type are added by
 * reflection. Field annotations are recorded by type only. The query methods read fields filled
 * during the visit, so they give complete answers only once the whole class file has been visited.
 */
package bxm.instance.loader.support;

import bxm.common.util.ClassUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;
import org.objectweb.asm.commons.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ASM visitor collecting the class and annotation metadata of one class file. Annotation
 * attributes are converted as the consumers expect them: enum values to enum constants, class
 * values to classes, arrays to lists and nested annotations to maps; the defaults declared by
 * the annotation type are filled in. Only annotation, enum and class-value types are loaded,
 * never the visited class itself.
 */
class AnnotationMetadataReadingVisitor extends EmptyVisitor implements AnnotationMetadata {

	private static Logger logger = LoggerFactory.getLogger(AnnotationMetadataReadingVisitor.class);

	private final ClassLoader classLoader;

	private String className;

	private String superClassName;

	private String[] interfaceNames;

	private boolean isInterface;

	private boolean isAbstract;

	private String enclosingClassName;

	/**
	 * True only when this class's own inner-class entry carries the static flag.
	 */
	private boolean independentInnerClass;

	/**
	 * Annotation type -> attributes, in class-file order; a repeated type keeps the last one
	 * visited.
	 */
	private final Map<String, Map<String, Object>> classAnnotations = new LinkedHashMap<String, Map<String, Object>>();

	/**
	 * Only the types of field annotations; their attributes are not read.
	 */
	private final Set<String> fieldAnnotationTypes = new LinkedHashSet<String>();

	/** annotation type -> method -> attributes */
	private final Map<String, Map<Method, Map<String, Object>>> methodAnnotations = new LinkedHashMap<String, Map<Method, Map<String, Object>>>();

	AnnotationMetadataReadingVisitor(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	// ---------------------------------------------------------------- class visiting

	@Override
	public void visit(int version, int access, String name, String signature, String supername, String[] interfaces) {
		// Interface and abstract flags come straight from the access bits; an interface also has
		// the abstract bit.
		this.className = ClassUtils.convertResourcePathToClassName(name);
		this.isInterface = ((access & Opcodes.ACC_INTERFACE) != 0);
		this.isAbstract = ((access & Opcodes.ACC_ABSTRACT) != 0);
		// supername is null only for java.lang.Object, which leaves superClassName null.
		if (supername != null) {
			this.superClassName = ClassUtils.convertResourcePathToClassName(supername);
		}
		// A null interface array gives an empty array, so getInterfaceNames never returns null
		// after a visit.
		this.interfaceNames = new String[interfaces == null ? 0 : interfaces.length];
		for (int i = 0; i < this.interfaceNames.length; i++) {
			this.interfaceNames[i] = ClassUtils.convertResourcePathToClassName(interfaces[i]);
		}
	}

	@Override
	public void visitOuterClass(String owner, String name, String desc) {
		this.enclosingClassName = ClassUtils.convertResourcePathToClassName(owner);
	}

	@Override
	public void visitInnerClass(String name, String outerName, String innerName, int access) {
		// The InnerClasses attribute lists other nested classes too, so only the entry naming this
		// class counts; outerName is null for local and anonymous classes, whose enclosing class
		// comes from visitOuterClass instead.
		if (outerName != null && this.className != null && this.className.equals(ClassUtils.convertResourcePathToClassName(name))) {
			this.enclosingClassName = ClassUtils.convertResourcePathToClassName(outerName);
			this.independentInnerClass = ((access & Opcodes.ACC_STATIC) != 0);
		}
	}

	@Override
	public AnnotationVisitor visitAnnotation(final String desc, boolean visible) {
		// Visible and invisible annotations are both kept; the visible flag is ignored.
		final String type = Type.getType(desc).getClassName();
		return new AttributesVisitor(new LinkedHashMap<String, Object>()) {
			@Override
			public void visitEnd() {
				classAnnotations.put(type, withDefaults(type, attributes));
			}
		};
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		return new EmptyVisitor() {
			@Override
			public AnnotationVisitor visitAnnotation(String annDesc, boolean visible) {
				fieldAnnotationTypes.add(Type.getType(annDesc).getClassName());
				// Returning null tells ASM to skip the annotation's values.
				return null;
			}
		};
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// Methods are keyed by name and descriptor, so overloads are kept apart.
		final Method method = new Method(name, desc);
		return new EmptyVisitor() {
			@Override
			public AnnotationVisitor visitAnnotation(String annDesc, boolean visible) {
				final String type = Type.getType(annDesc).getClassName();
				return new AttributesVisitor(new LinkedHashMap<String, Object>()) {
					@Override
					public void visitEnd() {
						Map<Method, Map<String, Object>> methods = methodAnnotations.get(type);
						if (methods == null) {
							methods = new LinkedHashMap<Method, Map<String, Object>>();
							methodAnnotations.put(type, methods);
						}
						methods.put(method, withDefaults(type, attributes));
					}
				};
			}
		};
	}

	// ---------------------------------------------------------------- ClassMetadata

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public String getSuperClassName() {
		return superClassName;
	}

	@Override
	public String[] getInterfaceNames() {
		return interfaceNames;
	}

	@Override
	public boolean isConcrete() {
		return !(isInterface || isAbstract);
	}

	@Override
	public boolean isIndependent() {
		// Top-level classes and static nested classes count as independent; local, anonymous and
		// non-static inner classes do not.
		return (enclosingClassName == null || independentInnerClass);
	}

	// ---------------------------------------------------------------- AnnotationMetadata

	@Override
	public boolean hasAnnotation(String annotationType) {
		return classAnnotations.containsKey(annotationType);
	}

	@Override
	public boolean hasMetaAnnotation(String metaAnnotationType) {
		// Only annotations of the class's own annotation types are examined, so a class annotated
		// directly with the meta-annotation type alone yields false.
		return hasMetaAnnotation(classAnnotations.keySet(), metaAnnotationType);
	}

	@Override
	public Map<String, Object> getAnnotationAttributes(String annotationType) {
		return classAnnotations.get(annotationType);
	}

	@Override
	public Method[] getAnnotatedMethods(String annotationType) {
		Map<Method, Map<String, Object>> methods = methodAnnotations.get(annotationType);
		if (methods == null) {
			return new Method[0];
		}
		return methods.keySet().toArray(new Method[methods.size()]);
	}

	@Override
	public Map<String, Object> getAnnotatedMethodAttributes(String annotationType, Method method) {
		Map<Method, Map<String, Object>> methods = methodAnnotations.get(annotationType);
		return (methods != null) ? methods.get(method) : null;
	}

	@Override
	public boolean hasAnnotatedField(String annotationType) {
		return fieldAnnotationTypes.contains(annotationType);
	}

	@Override
	public boolean hasAnnotatedMethod(String annotationType) {
		return methodAnnotations.containsKey(annotationType);
	}

	@Override
	public boolean hasFieldMetaAnnotation(String metaAnnotationType) {
		return hasMetaAnnotation(fieldAnnotationTypes, metaAnnotationType);
	}

	@Override
	public boolean hasMethodMetaAnnotation(String metaAnnotationType) {
		return hasMetaAnnotation(methodAnnotations.keySet(), metaAnnotationType);
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * True when one of the annotation types is annotated, directly or through further
	 * annotations, with the meta-annotation type.
	 */
	private boolean hasMetaAnnotation(Set<String> annotationTypes, String metaAnnotationType) {
		// One visited set serves all starting types, so each annotation type is loaded and
		// examined at most once per call.
		Set<String> visited = new LinkedHashSet<String>();
		for (String annotationType : annotationTypes) {
			if (collectMetaAnnotations(annotationType, metaAnnotationType, visited)) {
				return true;
			}
		}
		return false;
	}

	private boolean collectMetaAnnotations(String annotationType, String metaAnnotationType, Set<String> visited) {
		// An already visited type yields false, which ends cycles between annotations that
		// annotate each other.
		if (!visited.add(annotationType)) {
			return false;
		}
		Class<?> annotationClass = loadClass(annotationType);
		if (annotationClass == null) {
			return false;
		}
		// Reflection returns only runtime-retained meta-annotations, so class-retention ones are
		// not seen here.
		for (Annotation meta : annotationClass.getAnnotations()) {
			String metaType = meta.annotationType().getName();
			// Standard meta-annotations such as Retention are skipped; they never lead to the
			// searched type.
			if (metaType.startsWith("java.lang.annotation.")) {
				continue;
			}
			if (metaType.equals(metaAnnotationType) || collectMetaAnnotations(metaType, metaAnnotationType, visited)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the defaults of the annotation type for the attributes the class file leaves out.
	 */
	private Map<String, Object> withDefaults(String annotationType, Map<String, Object> attributes) {
		// A class file stores only the attributes written in the source, so the rest come from the
		// annotation type's declared defaults; if that type cannot be loaded, the attributes stay
		// as read.
		Class<?> annotationClass = loadClass(annotationType);
		if (annotationClass != null) {
			for (java.lang.reflect.Method m : annotationClass.getDeclaredMethods()) {
				if (!attributes.containsKey(m.getName()) && m.getParameterTypes().length == 0) {
					Object defaultValue = m.getDefaultValue();
					if (defaultValue != null) {
						// Reflected defaults are converted like visited values: arrays become
						// lists and nested annotations maps.
						attributes.put(m.getName(), convertReflectedValue(defaultValue));
					}
				}
			}
		}
		return attributes;
	}

	private Object convertReflectedValue(Object value) {
		// A nested annotation becomes a map of every attribute read through its accessor methods,
		// defaults included.
		if (value instanceof Annotation) {
			Annotation ann = (Annotation) value;
			Map<String, Object> nested = new LinkedHashMap<String, Object>();
			for (java.lang.reflect.Method m : ann.annotationType().getDeclaredMethods()) {
				if (m.getParameterTypes().length == 0) {
					try {
						// Accessors may belong to a non-public annotation type, so access checks
						// are turned off before invoking them.
						m.setAccessible(true);
						nested.put(m.getName(), convertReflectedValue(m.invoke(ann)));
					} catch (Exception e) {
						// An unreadable attribute is logged and left out of the map.
						logger.debug("annotation attribute [{}] of [{}] can not be read.", m.getName(), ann, e);
					}
				}
			}
			return nested;
		}
		// java.lang.reflect.Array handles primitive arrays as well, boxing each element into the
		// list.
		if (value != null && value.getClass().isArray()) {
			int length = Array.getLength(value);
			List<Object> list = new ArrayList<Object>(length);
			for (int i = 0; i < length; i++) {
				list.add(convertReflectedValue(Array.get(value, i)));
			}
			return list;
		}
		return value;
	}

	private Class<?> loadClass(String name) {
		try {
			// Loads without initializing the class; any Throwable, such as a missing dependency,
			// gives null.
			return Class.forName(name, false, classLoader);
		} catch (Throwable th) {
			logger.debug("class [{}] for annotation metadata of [{}] can not be loaded.", name, className, th);
			return null;
		}
	}

	private Object convertType(Type type) {
		// Object and array types become loaded classes, null if loading fails; arrays are named
		// through their internal name.
		if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
			String name = (type.getSort() == Type.ARRAY) ? ClassUtils.convertResourcePathToClassName(type.getInternalName()) : type.getClassName();
			return loadClass(name);
		}
		switch (type.getSort()) {
			case Type.BOOLEAN: return boolean.class;
			case Type.BYTE: return byte.class;
			case Type.CHAR: return char.class;
			case Type.SHORT: return short.class;
			case Type.INT: return int.class;
			case Type.LONG: return long.class;
			case Type.FLOAT: return float.class;
			case Type.DOUBLE: return double.class;
			// Any other sort, such as VOID, maps to void.class.
			default: return void.class;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object convertEnum(String desc, String value) {
		Class<?> enumClass = loadClass(Type.getType(desc).getClassName());
		if (enumClass != null && enumClass.isEnum()) {
			try {
				return Enum.valueOf((Class<? extends Enum>) enumClass, value);
			} catch (IllegalArgumentException e) {
				logger.debug("enum constant [{}] of [{}] is not found.", value, enumClass);
			}
		}
		// An unloadable type, a non-enum type or an unknown constant leaves the constant's name as
		// a String.
		return value;
	}

	/**
	 * Collects the attribute values of one annotation (or of an array value, when values is a
	 * list) into the given container.
	 */
	private class AttributesVisitor implements AnnotationVisitor {

		/**
		 * Exactly one of attributes and values is set: the map for an annotation, the list for an
		 * array value.
		 */
		protected final Map<String, Object> attributes;

		private final List<Object> values;

		AttributesVisitor(Map<String, Object> attributes) {
			this.attributes = attributes;
			this.values = null;
		}

		AttributesVisitor(List<Object> values) {
			this.attributes = null;
			this.values = values;
		}

		/**
		 * In list mode the name is ignored, since array elements carry no name of their own.
		 */
		private void add(String name, Object value) {
			if (values != null) {
				values.add(value);
			} else {
				attributes.put(name, value);
			}
		}

		@Override
		public void visit(String name, Object value) {
			// A class value that cannot be loaded is logged and dropped, so that attribute falls
			// back to its default if one is filled in later.
			if (value instanceof Type) {
				Object clazz = convertType((Type) value);
				if (clazz == null) {
					logger.warn("class value [{}] of annotation attribute [{}] in [{}] can not be loaded; it is left out.",
							new Object[] {((Type) value).getClassName(), name, className});
					return;
				}
				add(name, clazz);
			} else if (value != null && value.getClass().isArray()) {
				// ASM passes primitive array values as arrays here; they are turned into lists
				// like other arrays.
				add(name, convertReflectedValue(value));
			} else {
				add(name, value);
			}
		}

		@Override
		public void visitEnum(String name, String desc, String value) {
			add(name, convertEnum(desc, value));
		}

		@Override
		public AnnotationVisitor visitAnnotation(final String name, final String desc) {
			// A nested annotation is built in its own map, given its defaults, and added to this
			// visitor's container when it ends.
			final String type = Type.getType(desc).getClassName();
			return new AttributesVisitor(new LinkedHashMap<String, Object>()) {
				@Override
				public void visitEnd() {
					AttributesVisitor.this.add(name, withDefaults(type, this.attributes));
				}
			};
		}

		@Override
		public AnnotationVisitor visitArray(final String name) {
			// Array elements are collected into a new list that is added under the array's name
			// when the array ends.
			final List<Object> list = new ArrayList<Object>();
			return new AttributesVisitor(list) {
				@Override
				public void visitEnd() {
					AttributesVisitor.this.add(name, list);
				}
			};
		}

		@Override
		public void visitEnd() {
		}
	}
}
