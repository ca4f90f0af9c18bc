/*
 * Rewrites a service class so that it implements ContainerManagedService and gains a generated
 * executeServiceOperation dispatcher. visit records the owner, class-file version and interface
 * flag, and adds the interface. visitMethod records the name, descriptor and access of each
 * declared method. visitEnd then generates the dispatcher, which depends on declaredMethods being
 * complete so that invokeOperation can pick the right call opcode. Interfaces are passed through
 * unchanged. Classes that already declare the method are only logged.
 */
package bxm.instance.loader.classloading.instrument;

import bxm.service.ServiceOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a service class a ContainerManagedService: the interface is added and
 * executeServiceOperation(String, Object) is generated, calling the method of the named
 * operation with the request as its first argument and returning the (boxed) result, or null
 * for a void method. An unknown operation name throws ServiceOperationNotFoundException.
 */
public class ManagedServiceOperationInterceptorClassAdapter extends ClassAdapter {

	private static Logger logger = LoggerFactory.getLogger(ManagedServiceOperationInterceptorClassAdapter.class);

	private static final String CONTAINER_MANAGED_SERVICE = "bxm/service/ContainerManagedService";

	private static final String EXECUTE_METHOD_NAME = "executeServiceOperation";

	private static final String EXECUTE_METHOD_DESC = "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String EXECUTE_METHOD_SIGNATURE = "<S:Ljava/lang/Object;R:Ljava/lang/Object;>(Ljava/lang/String;TR;)TS;";

	private static final String OPERATION_NOT_FOUND_EXCEPTION = "bxm/instance/ServiceOperationNotFoundException";

	private final Map<String, ServiceOperation> serviceOperations;

	private final String managedName;

	private String owner;

	private int version;

	private boolean isInterface;

	private boolean executeMethodPresent;

	/** name + descriptor -> access of the methods declared by the class */
	private final Map<String, Integer> declaredMethods = new HashMap<String, Integer>();

	public ManagedServiceOperationInterceptorClassAdapter(ClassVisitor cv, Map<String, ServiceOperation> serviceOperations, String managedName) {
		super(cv);
		// A null map becomes empty, so the generated method just throws
		// ServiceOperationNotFoundException for any name.
		this.serviceOperations = (serviceOperations != null) ? serviceOperations : new HashMap<String, ServiceOperation>();
		this.managedName = managedName;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.owner = name;
		this.version = version;
		// An interface gets neither the added interface nor the generated method.
		this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
		String[] interfacesToUse = interfaces;
		if (!isInterface) {
			boolean present = false;
			List<String> list = new ArrayList<String>();
			if (interfaces != null) {
				for (String itf : interfaces) {
					// Tracks whether the interface is already listed so it is not added twice.
					present |= CONTAINER_MANAGED_SERVICE.equals(itf);
					list.add(itf);
				}
			}
			if (!present) {
				list.add(CONTAINER_MANAGED_SERVICE);
			}
			interfacesToUse = list.toArray(new String[list.size()]);
		}
		cv.visit(version, access, name, signature, superName, interfacesToUse);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// Only methods declared in this class are recorded. An operation method inherited from a
		// superclass has no entry, so it is called as a non-static, non-private method through
		// INVOKEVIRTUAL.
		declaredMethods.put(name + desc, access);
		// Detects an existing dispatcher with the exact descriptor, so visitEnd does not emit a
		// second method with the same signature.
		if (EXECUTE_METHOD_NAME.equals(name) && EXECUTE_METHOD_DESC.equals(desc)) {
			executeMethodPresent = true;
		}
		return cv.visitMethod(access, name, desc, signature, exceptions);
	}

	@Override
	public void visitEnd() {
		if (!isInterface) {
			if (executeMethodPresent) {
				logger.warn("service class [{}] already declares {}; it is not generated.", owner, EXECUTE_METHOD_NAME);
			} else {
				generateExecuteServiceOperation();
			}
		}
		cv.visitEnd();
	}

	private void generateExecuteServiceOperation() {
		MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, EXECUTE_METHOD_NAME, EXECUTE_METHOD_DESC,
				EXECUTE_METHOD_SIGNATURE, new String[] {"java/lang/Exception"});
		// A null visitor means the downstream writer drops the method, so no code is emitted.
		if (mv == null) {
			return;
		}
		// Frames are written here for class files that carry them; the locals never change.
		boolean withFrames = (version & 0xFFFF) >= Opcodes.V1_6;
		// The low 16 bits of the version hold the major version, for example 50 for Java 6; only
		// major versions from 50 up get explicit frames.
		mv.visitCode();
		// Operations are tested in the map's iteration order and the first matching name wins. An
		// operation with a null operation name, method name or descriptor produces no branch.
		for (ServiceOperation operation : serviceOperations.values()) {
			if (operation.getOperationName() == null || operation.getMethodName() == null || operation.getMethodDescription() == null) {
				continue;
			}
			Label next = new Label();
			mv.visitLdcInsn(operation.getOperationName());
			// Local 0 is this, local 1 the operation name and local 2 the request. The comparison
			// is constant.equals(name), so a null name matches nothing and reaches the throw.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
			// IFEQ branches when equals returned 0, that is on a mismatch, skipping to the next
			// operation's test.
			mv.visitJumpInsn(Opcodes.IFEQ, next);
			invokeOperation(mv, operation.getMethodName(), operation.getMethodDescription());
			mv.visitInsn(Opcodes.ARETURN);
			mv.visitLabel(next);
			if (withFrames) {
				// F_SAME fits because the stack is empty at each label and the locals are still
				// the three parameters.
				mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
			}
		}
		// Reached only when no operation matched. The exception is constructed with managedName
		// (or null) and the requested operation name.
		mv.visitTypeInsn(Opcodes.NEW, OPERATION_NOT_FOUND_EXCEPTION);
		mv.visitInsn(Opcodes.DUP);
		if (managedName != null) {
			mv.visitLdcInsn(managedName);
		} else {
			mv.visitInsn(Opcodes.ACONST_NULL);
		}
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, OPERATION_NOT_FOUND_EXCEPTION, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
		mv.visitInsn(Opcodes.ATHROW);
		// sizes are computed by the writer
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Pushes the call of the operation method with the request (local 2) as first argument and
	 * defaults for any further ones, leaving the result as an object on the stack.
	 */
	private void invokeOperation(MethodVisitor mv, String methodName, String methodDesc) {
		// Uses the name and descriptor concatenation, the same key visitMethod stored, to find
		// whether the target is static or private.
		Integer access = declaredMethods.get(methodName + methodDesc);
		boolean isStatic = (access != null) && ((access.intValue() & Opcodes.ACC_STATIC) != 0);
		boolean isPrivate = (access != null) && ((access.intValue() & Opcodes.ACC_PRIVATE) != 0);
		// Only instance methods need this as the receiver, pushed before the arguments.
		if (!isStatic) {
			mv.visitVarInsn(Opcodes.ALOAD, 0);
		}
		Type[] argumentTypes = Type.getArgumentTypes(methodDesc);
		// For example, the descriptor (Ljava/lang/String;I)V emits ALOAD 0, ALOAD 2, CHECKCAST
		// String and ICONST_0, then INVOKEVIRTUAL, then ACONST_NULL as the result for the void
		// return.
		for (int i = 0; i < argumentTypes.length; i++) {
			if (i == 0) {
				mv.visitVarInsn(Opcodes.ALOAD, 2);
				unbox(mv, argumentTypes[0]);
			} else {
				pushDefault(mv, argumentTypes[i]);
			}
		}
		// A private instance method is called with INVOKESPECIAL; all other instance methods use
		// INVOKEVIRTUAL.
		int opcode = isStatic ? Opcodes.INVOKESTATIC : (isPrivate ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL);
		mv.visitMethodInsn(opcode, owner, methodName, methodDesc);
		box(mv, Type.getReturnType(methodDesc));
	}

	private static void unbox(MethodVisitor mv, Type type) {
		switch (type.getSort()) {
			case Type.OBJECT:
			case Type.ARRAY:
				// A parameter of type Object needs no cast because the request is already an
				// Object.
				if (!"java/lang/Object".equals(type.getInternalName())) {
					mv.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
				}
				return;
			case Type.BOOLEAN:
				unbox(mv, "java/lang/Boolean", "booleanValue", "()Z");
				return;
			case Type.CHAR:
				unbox(mv, "java/lang/Character", "charValue", "()C");
				return;
			case Type.BYTE:
				// Numeric parameters cast to Number, so any Number works, for example a Long
				// request passed to an int parameter through intValue. Boolean and char parameters
				// require the exact wrapper type, otherwise the CHECKCAST fails at run time.
				unbox(mv, "java/lang/Number", "byteValue", "()B");
				return;
			case Type.SHORT:
				unbox(mv, "java/lang/Number", "shortValue", "()S");
				return;
			case Type.INT:
				unbox(mv, "java/lang/Number", "intValue", "()I");
				return;
			case Type.LONG:
				unbox(mv, "java/lang/Number", "longValue", "()J");
				return;
			case Type.FLOAT:
				unbox(mv, "java/lang/Number", "floatValue", "()F");
				return;
			case Type.DOUBLE:
				unbox(mv, "java/lang/Number", "doubleValue", "()D");
				return;
			default:
				return;
		}
	}

	private static void unbox(MethodVisitor mv, String wrapper, String method, String desc) {
		mv.visitTypeInsn(Opcodes.CHECKCAST, wrapper);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, wrapper, method, desc);
	}

	private static void pushDefault(MethodVisitor mv, Type type) {
		switch (type.getSort()) {
			case Type.OBJECT:
			case Type.ARRAY:
				mv.visitInsn(Opcodes.ACONST_NULL);
				return;
			case Type.LONG:
				mv.visitInsn(Opcodes.LCONST_0);
				return;
			case Type.FLOAT:
				mv.visitInsn(Opcodes.FCONST_0);
				return;
			case Type.DOUBLE:
				mv.visitInsn(Opcodes.DCONST_0);
				return;
			default:
				// Boolean, char, byte, short and int parameters all take the int constant 0.
				mv.visitInsn(Opcodes.ICONST_0);
				return;
		}
	}

	private static void box(MethodVisitor mv, Type type) {
		switch (type.getSort()) {
			// A void method leaves null on the stack, so the caller's ARETURN still has a
			// reference to return.
			case Type.VOID:
				mv.visitInsn(Opcodes.ACONST_NULL);
				return;
			case Type.BOOLEAN:
				box(mv, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;");
				return;
			case Type.CHAR:
				box(mv, "java/lang/Character", "(C)Ljava/lang/Character;");
				return;
			case Type.BYTE:
				box(mv, "java/lang/Byte", "(B)Ljava/lang/Byte;");
				return;
			case Type.SHORT:
				box(mv, "java/lang/Short", "(S)Ljava/lang/Short;");
				return;
			case Type.INT:
				box(mv, "java/lang/Integer", "(I)Ljava/lang/Integer;");
				return;
			case Type.LONG:
				box(mv, "java/lang/Long", "(J)Ljava/lang/Long;");
				return;
			case Type.FLOAT:
				box(mv, "java/lang/Float", "(F)Ljava/lang/Float;");
				return;
			case Type.DOUBLE:
				box(mv, "java/lang/Double", "(D)Ljava/lang/Double;");
				return;
			// Object and array results are already references and are returned as they are.
			default:
				return;
		}
	}

	private static void box(MethodVisitor mv, String wrapper, String desc) {
		// Boxes through the wrapper's static valueOf, leaving the boxed value where the primitive
		// was.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "valueOf", desc);
	}
}
