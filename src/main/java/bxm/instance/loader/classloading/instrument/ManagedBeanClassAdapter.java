/*
 * ASM class adapter that adds Spring's @Component annotation, with the configured managed name as
 * its value, to non-interface classes that lack it. The annotation descriptor is resolved once
 * when the class is initialised; if Spring's Component class cannot be loaded it stays null and
 * nothing is added. visit records the class name and whether it is an interface, and raises old
 * class file versions to 1.5. ASM delivers class annotations before inner classes, fields and
 * visitEnd, so by the first of those callbacks the presence check is complete, and the annotation
 * is inserted there at most once.
 */
package bxm.instance.loader.classloading.instrument;

import bxm.common.util.StringUtils;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过ASM的class修改器，容链ManagedBeanTransformer总动
 *
 */
public class ManagedBeanClassAdapter extends ClassAdapter {

	private static Logger logger = LoggerFactory.getLogger(ManagedBeanClassAdapter.class);
	
	private boolean lcontainerComponentAnnotationPresent;
	
	private String owner;
	
	private boolean isInterface;
	
	/**
	 * 构件在容器中的名称，默认值为构件类名称
	 */
	private String managedName;
	
	/**
	 * spring-stereotype-Componert
	 */
	private final static String LCONTAINER_COMPONENT_ANNOTATION_DESC = findAnnotationDesc();
	
	/**
	 * 加载class信息，若没有查到@Component注释，则不对其进行处理
	 * @return
	 */
	private static final String findAnnotationDesc() {
		
		// The lookup goes through ManagedServiceOperationInterceptorClassAdapter's loader; on
		// failure a warning is logged and null is returned, which later disables insertion.
		ClassLoader classLoader = ManagedServiceOperationInterceptorClassAdapter.class.getClassLoader();
		
		String desc = null;
		try {
			Class<?> annotationCls = classLoader.loadClass("org.springframework.stereotype.Component");
			desc = Type.getDescriptor(annotationCls);
		} catch (ClassNotFoundException e) {
			logger.warn("service resource can not container managed.", e);
		}
		
		return desc;
	}
	
	/**
	 * @param classVisitor
	 */
	public ManagedBeanClassAdapter(ClassVisitor classVisitor, String managedName) {
		super(classVisitor);
		this.managedName = managedName;
	}
	
	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		// The low byte holds the major version; for example a class at 48 is raised to 49 (V1_5),
		// the first version where runtime-visible annotations are defined.
		int v = (version & 0xFF) < Opcodes.V1_5 ? Opcodes.V1_5 : version;
		cv.visit(v, access, name, signature, superName, interfaces);
		this.owner = name;
		this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
	}
	
	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		// Only a visible annotation with exactly the Component descriptor counts as already
		// present.
		if (visible && LCONTAINER_COMPONENT_ANNOTATION_DESC != null && LCONTAINER_COMPONENT_ANNOTATION_DESC.equals(desc)) {
			lcontainerComponentAnnotationPresent = true;
		}
		return cv.visitAnnotation(desc, visible);
	}
	
	@Override
	public void visitInnerClass(String name, String outerName, String innerName,
			int access) {
		// Interfaces are never annotated.
		if (!isInterface) {
			addLContainerComponentAnnotation();
		}
		cv.visitInnerClass(name, outerName, innerName, access);
	}
	
	@Override
	public FieldVisitor visitField(int access, String name, String desc,
			String signature, Object value) {
		if (!isInterface) {
			addLContainerComponentAnnotation();
		}
		return cv.visitField(access, name, desc, signature, value);
	}
	
	@Override
	public void visitEnd() {
		if (!isInterface) {
			addLContainerComponentAnnotation();
		}
		cv.visitEnd();
	}
	
	private void addLContainerComponentAnnotation() {	
		if (!this.lcontainerComponentAnnotationPresent) {
			if (StringUtils.hasText(LCONTAINER_COMPONENT_ANNOTATION_DESC)) {
				AnnotationVisitor av = cv.visitAnnotation(LCONTAINER_COMPONENT_ANNOTATION_DESC, true);
				if (av != null) {
					// For example, managedName "orderService" yields @Component("orderService").
					av.visit("value", this.managedName);
					av.visitEnd();
				}
			}
			// Set even when no descriptor is known, so later callbacks skip the check and
			// insertion happens at most once per class.
			this.lcontainerComponentAnnotationPresent = true;
		}
	}
}
