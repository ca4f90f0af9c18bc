/*
 * Scans compiled class bytes with ASM and records a descriptor for each field that carries the
 * IOmm field annotation. visit first recurses into the superclass, unless it is a platform class,
 * using a fresh visitor that keeps the same holder name, so inherited fields are stored under the
 * subclass. For each annotated field, visitAnnotation stores a descriptor. If the field's type, or
 * its generic component type, is an IOmm type with no descriptors yet, that class is then scanned
 * under its own name. The annotation visitor it returns fills in the descriptor's length, format
 * and other attribute values.
 */
package bxm.request.support;

import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.instance.loader.classloading.instrument.ClassResourceReader;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.service.ServiceDefinitions;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOmmTypeClassVisitor extends EmptyVisitor {

	private static Logger logger = LoggerFactory.getLogger(IOmmTypeClassVisitor.class);

	private IOmmFieldProperties fieldProperties;

	private ResourceLoader loader;

	private String className;

	private String fieldHolder;

	/**
	 * Type names for which no nested scan is tried. The set starts with wrappers, primitives and
	 * common value types, and grows with each component type that turns out not to be an IOmm type
	 * or fails to load. Each visitor has its own set, so nested visitors start again from the
	 * seed.
	 */
	private Set<String> knownNonIOmmTypes = new HashSet<String>();

	/**
	 * fieldsHolder is the class name under which descriptors are stored; null means the visited
	 * class itself, which visit fills in.
	 */
	public IOmmTypeClassVisitor(ResourceLoader loader, IOmmFieldProperties props, String fieldsHolder) {
		this.fieldProperties = props;
		this.loader = loader;
		this.fieldHolder = fieldsHolder;
		knownNonIOmmTypes.add(String.class.getName());
		knownNonIOmmTypes.add(Integer.class.getName());
		knownNonIOmmTypes.add(Boolean.class.getName());
		knownNonIOmmTypes.add(BigDecimal.class.getName());
		knownNonIOmmTypes.add(Byte.class.getName());
		knownNonIOmmTypes.add(Character.class.getName());
		knownNonIOmmTypes.add(Short.class.getName());
		knownNonIOmmTypes.add(Long.class.getName());
		knownNonIOmmTypes.add(Float.class.getName());
		knownNonIOmmTypes.add(Double.class.getName());
		knownNonIOmmTypes.add(BigInteger.class.getName());
		knownNonIOmmTypes.add(Date.class.getName());
		knownNonIOmmTypes.add(byte[].class.getName());
		knownNonIOmmTypes.add(char[].class.getName());
		knownNonIOmmTypes.add(int.class.getName());
		knownNonIOmmTypes.add(boolean.class.getName());
		knownNonIOmmTypes.add(byte.class.getName());
		knownNonIOmmTypes.add(char.class.getName());
		knownNonIOmmTypes.add(short.class.getName());
		knownNonIOmmTypes.add(long.class.getName());
		knownNonIOmmTypes.add(float.class.getName());
		knownNonIOmmTypes.add(double.class.getName());
	}

	@Override
	public void visit(int version, int access, String name, String signature, String supername, String[] interfaces) {
		// ASM passes internal names, so com/x/Foo becomes com.x.Foo.
		this.className = name.replace('/', '.');
		if (fieldHolder == null) {
			fieldHolder = className;
		}
		// ASM calls visit before any visitField, so the superclass is scanned first. With
		// ServiceIOmmFieldProperties, whose new maps keep insertion order, the inherited fields
		// therefore come ahead of the subclass's own. A superclass under java/, sun/, javax/ or
		// oracle/ ends the chain, and so does a null loader.
		if (loader != null && StringUtils.hasText(supername) && !supername.startsWith("java/") && !supername.startsWith("sun/")
				&& !supername.startsWith("javax/") && !supername.startsWith("oracle/")) {
			String rsName = ResourceLoader.CLASSPATH_URL_PREFIX + ClassUtils.convertClassNameToResourcePath(supername) + ".class";
			try {
				byte[] classbytes = ClassResourceReader.readClassResource(loader.getResource(rsName).getInputStream());
				// Fewer than 8 bytes cannot hold a class file header. The exception lands in the
				// catch below, so a missing or broken superclass is only logged and the scan of
				// this class goes on.
				if (classbytes.length < 8) {
					throw new IOException("insufficient class bytes length.");
				}
				ClassReader clsReader = new ClassReader(classbytes);
				// Debug info and stack frames are skipped because only field declarations and
				// their annotations are read.
				clsReader.accept(new IOmmTypeClassVisitor(loader, fieldProperties, fieldHolder), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	@Override
	public FieldVisitor visitField(int access, String fieldName, String fieldDesc, String fieldSignature, Object fieldValue) {
		// Every field gets a visitor, but only a field with the target annotation produces a
		// descriptor.
		return new IOmmTypeFieldVisitor(fieldHolder, fieldName, fieldDesc, fieldSignature, fieldProperties);
	}

	class IOmmTypeFieldVisitor implements FieldVisitor {

		private String fieldHolder;
		private String fieldName;
		private String fieldDesc;
		private String fieldSignature;
		/**
		 * Descriptor form (L...;) of the IOmm field annotation class, compared with the desc that
		 * ASM passes to visitAnnotation.
		 */
		private String targetDescriptor = Type.getDescriptor(ServiceDefinitions.AnnotatedConfig.IOMMFIELD_ANNOTATION_CLASS);
		private IOmmFieldProperties fieldProperties;

		public IOmmTypeFieldVisitor(String fieldHolder, String fieldName, String fieldDesc, String fieldSignature, IOmmFieldProperties props) {
			this.fieldHolder = fieldHolder;
			this.fieldName = fieldName;
			this.fieldDesc = fieldDesc;
			this.fieldSignature = fieldSignature;
			this.fieldProperties = props;
		}

		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			IOmmFieldType ftype = null;
			// Any other annotation leaves ftype null, so the returned visitor drops its values.
			if (targetDescriptor.equals(desc)) {
				ftype = new IOmmFieldType(fieldName, fieldDesc, fieldSignature, 0);
				// The descriptor is stored before any nested scan. A field whose type is its own
				// holder therefore finds descriptors already present at the check below and is not
				// scanned again.
				fieldProperties.setFieldDescriptor(fieldHolder, fieldName, ftype);
				// Without a loader no referenced class can be read, so only the annotation values
				// are collected.
				if (loader == null) {
					return new IOmmTypeFieldAnnotationVisitor(ftype);
				}
				Type fieldType = Type.getType(fieldDesc);
				String componentType = fieldType.getClassName();
				// A generic field takes its collection and component types from
				// SignatureTypeReader, and that component type replaces the field's own type for
				// the nested scan.
				if (StringUtils.hasText(fieldSignature)) {
					SignatureWriter sw = new SignatureWriter();
					SignatureTypeReader adapter = new SignatureTypeReader(sw, loader);
					SignatureReader creader = new SignatureReader(fieldSignature);
					creader.accept(adapter);
					componentType = adapter.getComponentType();
					ftype.setCollectionType(adapter.getCollectionType());
					ftype.setComponentType(adapter.getComponentType());
				}
				MetadataReader componentMetadataReader = null;

				if (StringUtils.hasText(componentType)) {
					// Skipping types that already have descriptors keeps a component class from
					// being scanned twice into the same store.
					if (!knownNonIOmmTypes.contains(componentType) && !fieldProperties.hasFieldDescriptors(componentType)) {
						try {
							if (IOmmTypeUtils.isOmmType(loader, componentMetadataReader = loader.getMetadataReader(componentType))) {
								URLConnection urlcon = componentMetadataReader.getResourceURL().openConnection();
								// Caching is turned off so the class bytes are read from the
								// resource rather than through a reused cached connection.
								urlcon.setUseCaches(false);
								byte[] classbytes = ClassResourceReader.readClassResource(urlcon.getInputStream());
								if (classbytes.length < 8) {
									throw new IOException("insufficient class bytes length.");
								}
								ClassReader clsReader = new ClassReader(classbytes);
								// The component class is its own holder here, so its descriptors
								// are stored apart from this field's holder.
								clsReader.accept(new IOmmTypeClassVisitor(loader, fieldProperties, componentType), ClassReader.SKIP_DEBUG
										| ClassReader.SKIP_FRAMES);
							} else {
								knownNonIOmmTypes.add(componentType);
							}
						} catch (Exception e) {
							// Any failure, including the short-bytes check above, marks the type
							// as non-IOmm so this visitor does not try it again. Nothing is logged
							// here.
							knownNonIOmmTypes.add(componentType);
						}
					}
				}
			}
			// This is returned even when ftype is null; ASM still feeds it the annotation's
			// values, which it then ignores.
			return new IOmmTypeFieldAnnotationVisitor(ftype);
		}

		public void visitAttribute(Attribute attribute) {
		}

		public void visitEnd() {
		}

	}

	/**
	 * Copies the annotation's named values onto the descriptor, casting length to Integer and the
	 * others to String. Enum, nested-annotation and array values are not read, because returning
	 * null makes ASM skip them.
	 */
	class IOmmTypeFieldAnnotationVisitor implements AnnotationVisitor {

		private IOmmFieldType ftype;

		public IOmmTypeFieldAnnotationVisitor(IOmmFieldType ftype) {
			this.ftype = ftype;
		}

		@Override
		public void visit(String name, Object value) {
			if (ftype == null) {
				return;
			}
			if ("length".equals(name)) {
				ftype.setLength((Integer) value);
			} else if ("format".equals(name)) {
				ftype.setFormat((String) value);
			} else if ("formatType".equals(name)) {
				ftype.setFormatType((String) value);
			} else if ("encrypt".equals(name)) {
				ftype.setEncrypt((String) value);
			} else if ("validationRule".equals(name)) {
				ftype.setValidationRule((String) value);
			} else if ("description".equals(name)) {
				ftype.setOmmDescription((String) value);
			}
		}

		@Override
		public void visitEnum(String name, String desc, String value) {
		}

		@Override
		public AnnotationVisitor visitAnnotation(String name, String desc) {
			return null;
		}

		@Override
		public AnnotationVisitor visitArray(String name) {
			return null;
		}

		@Override
		public void visitEnd() {
		}

	}

}
