/*
 * Rewrites one method's bytecode as it passes through ASM so that the original body runs inside a
 * transaction. visitCode emits a prologue that picks a transaction manager, fills a
 * TransactionAttributes object with constants resolved at instrumentation time, and opens the
 * transaction. visitInsn turns each return instruction into a store of the result plus a jump to a
 * shared exit. visitMaxs then appends the commit-or-rollback exit, the exception handlers and the
 * try-catch table. The slot numbers of the added locals are held in fields and shared by these
 * methods, so the calls must arrive in ASM's usual order: visitCode, then the instructions, then
 * visitMaxs.
 */
package bxm.instance.loader.classloading.instrument;

import static org.objectweb.asm.Opcodes.*;

import bxm.common.util.StringUtils;
import bxm.transaction.Isolation;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionStatus;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * 注入事务方法调用者
 *
 */
public class TransactionalOperationInterceptorMethodAdapter extends LocalVariablesSorter {

	/**
	 * 事务属性
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	/**
	 * 原始方法名称
	 */
	private String name;
	
	/**
	 * 原始方法描述
	 */
	private String desc;
	
	/**
	 * 事务异常类型
	 */
	private String[] exceptions;
	
	/**
	 * 数据源名称
	 */
	private String tmDataSourceName;
	
	/**
	 * 强制使用数据源名称所对应的事务管理器
	 */
	private boolean useForcedDatasourceTm;
	
	/**
	 * 数据源名称
	 */
	private int dataSourceNameLocal;
	
	/**
	 * 数据源
	 */
	private int dataSourceLocal;
	
	/**
	 * 事务管理器
	 */
	private int tmLocal;
	
	/**
	 * 事务属性
	 */
	private int attrsLocal;
	
	/**
	 * 事务对象
	 */
	private int statusLocal;
	
	/**
	 * 方法返回值
	 */
	private int resultLocal;
	
	/**
	 * result是否创建过
	 */
	private boolean resultCreated;
	
	/**
	 * 捕获到方法异常
	 */
	private int throwableLocal;
	
	/**
	 * finally捕获到方法异常
	 */
	private int finallyThrowableLocal;
	
	/**
	 * 方法开始
	 */
	Label tryStart = new Label();
	
	/**
	 * 方法结束
	 */
	Label tryEnd = new Label();
	
	/**
	 * 捕获到运行时异常
	 */
	Label reCatch = new Label();
	
	/**
	 * 捕获到Exception
	 */
	Label exCatch = new Label();
	
	/**
	 * 捕获到Error
	 */
	Label errCatch = new Label();
	
	/**
	 * finally捕获
	 */
	Label finalStore = new Label();
	
	/**
	 * finally捕获结束
	 */
	Label catchEnd = new Label();
	
	/**
	 * 返回结果
	 */
	Label returnResult = new Label();
	
	/**
	 * 提交事务
	 */
	Label finalCommit = new Label();
	
	/**
	 * 重新抛出异常
	 */
	Label reThrow = new Label();
	
	/**
	 * 抛出Error
	 */
	Label errThrow = new Label();
	
	/**
	 * finally内抛出异常
	 */
	Label finalThrow = new Label();
	
	/**
	 * 代码开始
	 */
	Label codeStart = new Label();
	
	/**
	 * 构造函数
	 * @param access
	 * @param name
	 * @param desc
	 * @param mv
	 * @param attributes
	 */
	public TransactionalOperationInterceptorMethodAdapter(int access, String name, String desc, MethodVisitor mv, 
			Map<String, Object> attributes, String[] exceptions, String tmDataSourceName, boolean useForcedDatasourceTm) {
		// LocalVariablesSorter uses access and desc to reserve the slots of this and the
		// parameters, so every later newLocal call returns a slot past them.
		super(access, desc, mv);
		this.name = name;
		this.desc = desc;
		this.attributes = attributes;
		this.exceptions = exceptions;
		this.tmDataSourceName = tmDataSourceName;
		this.useForcedDatasourceTm = useForcedDatasourceTm;
	}

	/**
	 * 方法开始
	 */
	public void visitCode() {
		mv.visitCode();
		
		mv.visitLabel(codeStart);
		
		// Manager, status and attributes start as null so they are assigned on every path,
		// including the early jump to tryStart below; the exit code and handlers test status for
		// null to tell whether a transaction was opened.
		mv.visitInsn(ACONST_NULL);
		
		tmLocal = newLocal(Type.getType(PlatformTransactionManager.class));
		mv.visitVarInsn(ASTORE, tmLocal);
		
		mv.visitInsn(ACONST_NULL);
		statusLocal = newLocal(Type.getType(TransactionStatus.class));
		mv.visitVarInsn(ASTORE, statusLocal);
		
		mv.visitInsn(ACONST_NULL);
		attrsLocal = newLocal(Type.getType(TransactionAttributes.class));
		mv.visitVarInsn(ASTORE, attrsLocal);
		
		//是否强制指定数据源的事务管理器
		if (useForcedDatasourceTm) {
			// In forced mode the data source name is read at run time. When it has no text, the
			// jump to tryStart skips the whole setup, so the body runs with status still null and
			// the exit code neither commits nor rolls back.
			mv.visitMethodInsn(INVOKESTATIC, "bxm/transaction/support/TransactionSynchronizationManager", "getTaskletTmDataSourceName", "()Ljava/lang/String;");
			dataSourceNameLocal = newLocal(Type.getType(String.class));
			mv.visitVarInsn(ASTORE, dataSourceNameLocal);
			
			mv.visitVarInsn(ALOAD, dataSourceNameLocal);
			mv.visitMethodInsn(INVOKESTATIC, "bxm/common/util/StringUtils", "hasText", "(Ljava/lang/String;)Z");
			mv.visitJumpInsn(IFEQ, tryStart);
			
			Label hasText = new Label();
			mv.visitLabel(hasText);
			// With a name, the manager for that data source is looked up and left on the stack for
			// the shared ASTORE into tmLocal after the branches.
			mv.visitMethodInsn(INVOKESTATIC, "bxm/container/ApplicationContextTrace", "getCurrentApplication", "()Lbxm/app/Application;");
			mv.visitVarInsn(ALOAD, dataSourceNameLocal);
			mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/app/Application", "getDataSource", "(Ljava/lang/String;)Lbxm/app/ApplicationDataSource;");
			mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/app/ApplicationDataSource", "getDatasource", "()Ljavax/sql/DataSource;");
			dataSourceLocal = newLocal(Type.getType(DataSource.class));
			mv.visitVarInsn(ASTORE, dataSourceLocal);
			
			mv.visitVarInsn(ALOAD, dataSourceLocal);
			mv.visitMethodInsn(INVOKESTATIC, "bxm/transaction/TransactionManagerFactory", 
					"getPlatformDatasourceTransactionManager", "(Ljavax/sql/DataSource;)Lbxm/transaction/PlatformTransactionManager;");
		} else {
			// Here the choice is made at instrumentation time: a configured name with text is
			// baked in as an LDC constant, and otherwise the JTA manager is requested.
			if (StringUtils.hasText(tmDataSourceName)) {
				mv.visitMethodInsn(INVOKESTATIC, "bxm/container/ApplicationContextTrace", "getCurrentApplication", "()Lbxm/app/Application;");
				mv.visitLdcInsn(tmDataSourceName);
				mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/app/Application", "getDataSource", "(Ljava/lang/String;)Lbxm/app/ApplicationDataSource;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/app/ApplicationDataSource", "getDatasource", "()Ljavax/sql/DataSource;");
				dataSourceLocal = newLocal(Type.getType(DataSource.class));
				mv.visitVarInsn(ASTORE, dataSourceLocal);
				
				mv.visitVarInsn(ALOAD, dataSourceLocal);
				mv.visitMethodInsn(INVOKESTATIC, "bxm/transaction/TransactionManagerFactory", 
						"getPlatformDatasourceTransactionManager", "(Ljavax/sql/DataSource;)Lbxm/transaction/PlatformTransactionManager;");
			} else {
				mv.visitMethodInsn(INVOKESTATIC, "bxm/transaction/TransactionManagerFactory", 
						"getPlatformJtaTransactionManager", "()Lbxm/transaction/PlatformTransactionManager;");
			}
		}
		
		// Each of the three branches that falls through to here leaves one
		// PlatformTransactionManager on the operand stack.
		mv.visitVarInsn(ASTORE, tmLocal);
		
		mv.visitMethodInsn(INVOKESTATIC, "bxm/transaction/TransactionAttributes", "instance", "()Lbxm/transaction/TransactionAttributes;");
		mv.visitVarInsn(ASTORE, attrsLocal);
		
		// Attributes are resolved now, from the attributes map, and only their values reach the
		// emitted code as constants, so changing them requires instrumenting the class again.
		TransactionAttributes tranAttrs = TransactionAttributes.determineTransactionAttributes(attributes);
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		mv.visitLdcInsn(tranAttrs.getTmDataSource());
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setTmDataSource", "(Ljava/lang/String;)V");
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		// The transaction is named after the method name followed by its descriptor, for example
		// "save(Ljava/lang/String;)V".
		mv.visitLdcInsn(name + desc);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setName", "(Ljava/lang/String;)V");
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		// An enum constant cannot be loaded with LDC, so the matching Propagation value is fetched
		// with GETSTATIC by its field name.
		if (tranAttrs.getPropagationAttribute() == Propagation.REQUIRED) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Propagation", "REQUIRED", "Lbxm/transaction/Propagation;");
		} else if (tranAttrs.getPropagationAttribute() == Propagation.REQUIRES_NEW) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Propagation", "REQUIRES_NEW", "Lbxm/transaction/Propagation;");
		} else if (tranAttrs.getPropagationAttribute() == Propagation.MANDATORY) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Propagation", "MANDATORY", "Lbxm/transaction/Propagation;");
		} else if (tranAttrs.getPropagationAttribute() == Propagation.NESTED) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Propagation", "NESTED", "Lbxm/transaction/Propagation;");
		} else if (tranAttrs.getPropagationAttribute() == Propagation.NEVER) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Propagation", "NEVER", "Lbxm/transaction/Propagation;");
		} else if (tranAttrs.getPropagationAttribute() == Propagation.NOT_SUPPORTED) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Propagation", "NOT_SUPPORTED", "Lbxm/transaction/Propagation;");
		} else if (tranAttrs.getPropagationAttribute() == Propagation.SUPPORTS) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Propagation", "SUPPORTS", "Lbxm/transaction/Propagation;");
		}
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setPropagationAttribute", "(Lbxm/transaction/Propagation;)V");
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		// SIPUSH carries a signed 16-bit operand, so the timeout must lie between -32768 and 32767
		// to be encoded as given.
		mv.visitIntInsn(SIPUSH, tranAttrs.getTimeoutAttribute());
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setTimeoutAttribute", "(I)V");
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		if (tranAttrs.getIsolationAttribute() == Isolation.DEFAULT) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Isolation", "DEFAULT", "Lbxm/transaction/Isolation;");
		} else if (tranAttrs.getIsolationAttribute() == Isolation.READ_COMMITTED) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Isolation", "READ_COMMITTED", "Lbxm/transaction/Isolation;");
		} else if (tranAttrs.getIsolationAttribute() == Isolation.READ_UNCOMMITTED) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Isolation", "READ_UNCOMMITTED", "Lbxm/transaction/Isolation;");
		} else if (tranAttrs.getIsolationAttribute() == Isolation.REPEATABLE_READ) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Isolation", "REPEATABLE_READ", "Lbxm/transaction/Isolation;");
		} else if (tranAttrs.getIsolationAttribute() == Isolation.SERIALIZABLE) {
			mv.visitFieldInsn(GETSTATIC, "bxm/transaction/Isolation", "SERIALIZABLE", "Lbxm/transaction/Isolation;");
		}
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setIsolationAttribute", "(Lbxm/transaction/Isolation;)V");
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		// The boolean is pushed as the int 1 or 0, which is the JVM form of a Z argument.
		if (tranAttrs.isReadOnlyAttribute()) {
			mv.visitInsn(ICONST_1);
		} else {
			mv.visitInsn(ICONST_0);
		}
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setReadOnlyAttribute", "(Z)V");
		
		// The array is built and the setter called only when the list is non-empty. Sizes 1 to 5
		// use the short ICONST forms and larger sizes use BIPUSH, up to 127. For three classes the
		// code is ICONST_3, ANEWARRAY Class, then DUP, index, LDC class, AASTORE once per element.
		if (tranAttrs.getRollbackForAttribute().length > 0) {
			mv.visitVarInsn(ALOAD, attrsLocal);
			if (tranAttrs.getRollbackForAttribute().length > 5) {
				mv.visitIntInsn(BIPUSH, tranAttrs.getRollbackForAttribute().length);
			} else {
				if (tranAttrs.getRollbackForAttribute().length == 1) {
					mv.visitInsn(ICONST_1);
				} else if (tranAttrs.getRollbackForAttribute().length == 2) {
					mv.visitInsn(ICONST_2);
				} else if (tranAttrs.getRollbackForAttribute().length == 3) {
					mv.visitInsn(ICONST_3);
				} else if (tranAttrs.getRollbackForAttribute().length == 4) {
					mv.visitInsn(ICONST_4);
				} else if (tranAttrs.getRollbackForAttribute().length == 5) {
					mv.visitInsn(ICONST_5);
				}
			}
			mv.visitTypeInsn(ANEWARRAY, "java/lang/Class");
			
			// DUP keeps the array reference on the stack after each AASTORE, so the array is still
			// there for the setter call when the loop ends. Indexes 0 to 5 use ICONST and higher
			// ones use BIPUSH.
			for (int i = 0; i < tranAttrs.getRollbackForAttribute().length; i++) {
				mv.visitInsn(DUP);
				
				if (i == 0) {
					mv.visitInsn(ICONST_0);
				} else if (i == 1) {
					mv.visitInsn(ICONST_1);
				} else if (i == 2) {
					mv.visitInsn(ICONST_2);
				} else if (i == 3) {
					mv.visitInsn(ICONST_3);
				} else if (i == 4) {
					mv.visitInsn(ICONST_4);
				} else if (i == 5) {
					mv.visitInsn(ICONST_5);
				} else {
					mv.visitIntInsn(BIPUSH, i);
				}
				
				// Type.getType of a Class yields a type constant, which LDC loads as the Class
				// object at run time.
				mv.visitLdcInsn(Type.getType(tranAttrs.getRollbackForAttribute()[i]));
				mv.visitInsn(AASTORE);
			}
			mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setRollbackForAttribute", "([Ljava/lang/Class;)V");
		} 
		
		// This is the same array-building sequence as above, applied to the no-rollback-for class
		// list.
		if (tranAttrs.getNoRollbackForAttribute().length > 0) {
			mv.visitVarInsn(ALOAD, attrsLocal);
			if (tranAttrs.getNoRollbackForAttribute().length > 5) {
				mv.visitIntInsn(BIPUSH, tranAttrs.getNoRollbackForAttribute().length);
			} else {
				if (tranAttrs.getNoRollbackForAttribute().length == 1) {
					mv.visitInsn(ICONST_1);
				} else if (tranAttrs.getNoRollbackForAttribute().length == 2) {
					mv.visitInsn(ICONST_2);
				} else if (tranAttrs.getNoRollbackForAttribute().length == 3) {
					mv.visitInsn(ICONST_3);
				} else if (tranAttrs.getNoRollbackForAttribute().length == 4) {
					mv.visitInsn(ICONST_4);
				} else if (tranAttrs.getNoRollbackForAttribute().length == 5) {
					mv.visitInsn(ICONST_5);
				}
			}
			mv.visitTypeInsn(ANEWARRAY, "java/lang/Class");
			
			for (int i = 0; i < tranAttrs.getNoRollbackForAttribute().length; i++) {
				mv.visitInsn(DUP);
				
				if (i == 0) {
					mv.visitInsn(ICONST_0);
				} else if (i == 1) {
					mv.visitInsn(ICONST_1);
				} else if (i == 2) {
					mv.visitInsn(ICONST_2);
				} else if (i == 3) {
					mv.visitInsn(ICONST_3);
				} else if (i == 4) {
					mv.visitInsn(ICONST_4);
				} else if (i == 5) {
					mv.visitInsn(ICONST_5);
				} else {
					mv.visitIntInsn(BIPUSH, i);
				}
				
				mv.visitLdcInsn(Type.getType(tranAttrs.getNoRollbackForAttribute()[i]));
				mv.visitInsn(AASTORE);
			}
			mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "setNoRollbackForAttribute", "([Ljava/lang/Class;)V");
		}

		// The transaction is opened before tryStart, so an exception thrown by getTransaction
		// itself lies outside every protected range and reaches the caller without passing through
		// the handlers.
		mv.visitVarInsn(ALOAD, tmLocal);
		mv.visitVarInsn(ALOAD, attrsLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/PlatformTransactionManager", 
				"getTransaction", "(Lbxm/transaction/TransactionAttributes;)Lbxm/transaction/TransactionStatus;");
		mv.visitVarInsn(ASTORE, statusLocal);
		
		mv.visitLabel(tryStart);
	}
	
	@Override
	public void visitInsn(int opcode) {
		// Only the six opcodes IRETURN through RETURN are rewritten, and every other instruction
		// passes straight through. ATHROW is outside that range, so an exception leaves through
		// the handlers instead of the exit block.
		if (opcode < IRETURN || opcode > RETURN) {
			mv.visitInsn(opcode);
			return;
		}
		
		// A void method has nothing to save, so its return becomes a plain jump to the shared exit
		// at tryEnd.
		Type returnType = Type.getReturnType(desc);
		if (Type.VOID_TYPE == returnType) {
			mv.visitJumpInsn(GOTO, tryEnd);
			return;
		}
		
		// One result slot serves every return in the method, and newLocal sizes it from the return
		// type, taking two slots for long and double.
		if (!resultCreated) {
			resultLocal = newLocal(returnType);
			resultCreated = true;
		}
		
		// The store opcode must match the value the original return left on the stack. Boolean,
		// byte, char, short and int are all ints to the JVM and share ISTORE; references fall to
		// ASTORE.
		if (Type.BOOLEAN_TYPE == returnType || Type.getType(Boolean.class) == returnType
			|| Type.BYTE_TYPE == returnType || Type.getType(Byte.class) == returnType	
			|| Type.CHAR_TYPE == returnType || Type.getType(Character.class) == returnType
			|| Type.SHORT_TYPE == returnType || Type.getType(Short.class) == returnType
			|| Type.INT_TYPE == returnType || Type.getType(Integer.class) == returnType
		) {
			mv.visitVarInsn(ISTORE, resultLocal);
		} else if (Type.LONG_TYPE == returnType || Type.getType(Long.class) == returnType) {
			mv.visitVarInsn(LSTORE, resultLocal);
		} else if (Type.FLOAT_TYPE == returnType || Type.getType(Float.class) == returnType) {
			mv.visitVarInsn(FSTORE, resultLocal);
		} else if (Type.DOUBLE_TYPE == returnType || Type.getType(Double.class) == returnType) {
			mv.visitVarInsn(DSTORE, resultLocal);
		} else {
			mv.visitVarInsn(ASTORE, resultLocal);
		}

		// Jumping instead of returning keeps the commit code in one place: a body with three
		// return statements gets three store-and-jump pairs that all meet at tryEnd.
		mv.visitJumpInsn(GOTO, tryEnd);
	}
	
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// tryEnd closes the protected range, so the commit, rollback and return emitted here are
		// covered by none of the handlers registered at the end of this method.
		mv.visitLabel(tryEnd);
		
		//事务提交或回滚
		mv.visitVarInsn(ALOAD, statusLocal);
		// A null status means no transaction was opened, as on the forced path without a name.
		// When the status is null or reports isCompleted, the result is returned without commit or
		// rollback.
		mv.visitJumpInsn(IFNULL, returnResult);
		
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEINTERFACE, "bxm/transaction/TransactionStatus", "isCompleted", "()Z");
		mv.visitJumpInsn(IFNE, returnResult);
		
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEINTERFACE, "bxm/transaction/TransactionStatus", "isRollbackOnly", "()Z");
		// The transaction is rolled back only when isRollbackOnly reports true; otherwise it is
		// committed.
		mv.visitJumpInsn(IFEQ, finalCommit);
		
		mv.visitVarInsn(ALOAD, tmLocal);
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/PlatformTransactionManager", "rollback", "(Lbxm/transaction/TransactionStatus;)V");
		mv.visitJumpInsn(GOTO, returnResult);
		
		mv.visitLabel(finalCommit);
		mv.visitVarInsn(ALOAD, tmLocal);
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/PlatformTransactionManager", "commit", "(Lbxm/transaction/TransactionStatus;)V");
		
		// resultCreated is true only if visitInsn met a non-void return; the saved value is then
		// reloaded with the load and return opcodes that match its store.
		mv.visitLabel(returnResult);
		if (resultCreated) {
			Type returnType = Type.getReturnType(desc);
			if (Type.BOOLEAN_TYPE == returnType || Type.getType(Boolean.class) == returnType
				|| Type.BYTE_TYPE == returnType || Type.getType(Byte.class) == returnType	
				|| Type.CHAR_TYPE == returnType || Type.getType(Character.class) == returnType
				|| Type.SHORT_TYPE == returnType || Type.getType(Short.class) == returnType
				|| Type.INT_TYPE == returnType || Type.getType(Integer.class) == returnType
			) {
				mv.visitVarInsn(ILOAD, resultLocal);
				mv.visitInsn(IRETURN);
			} else if (Type.LONG_TYPE == returnType || Type.getType(Long.class) == returnType) {
				mv.visitVarInsn(LLOAD, resultLocal);
				mv.visitInsn(LRETURN);
			} else if (Type.FLOAT_TYPE == returnType || Type.getType(Float.class) == returnType) {
				mv.visitVarInsn(FLOAD, resultLocal);
				mv.visitInsn(FRETURN);
			} else if (Type.DOUBLE_TYPE == returnType || Type.getType(Double.class) == returnType) {
				mv.visitVarInsn(DLOAD, resultLocal);
				mv.visitInsn(DRETURN);
			} else {
				mv.visitVarInsn(ALOAD, resultLocal);
				mv.visitInsn(ARETURN);
			}
		} else {
			mv.visitInsn(RETURN);
		}
		
		//处理运行时异常
		mv.visitLabel(reCatch);
		// throwableLocal is allocated once here and reused by the Exception and Error handlers
		// below, each of which first stores its caught throwable into it.
		throwableLocal = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, throwableLocal);
		
		// For a RuntimeException, an open transaction is only marked rollback-only when rollbackOn
		// accepts the throwable. The rethrow lies inside the reCatch to catchEnd range, so the
		// catch-all handler then finishes the transaction.
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitJumpInsn(IFNULL, reThrow);
		mv.visitVarInsn(ALOAD, attrsLocal);
		mv.visitVarInsn(ALOAD, throwableLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "rollbackOn", "(Ljava/lang/Throwable;)Z");
		mv.visitJumpInsn(IFEQ, reThrow);
		
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEINTERFACE, "bxm/transaction/TransactionStatus", "setRollbackOnly", "()V");
		
		mv.visitLabel(reThrow);
		mv.visitVarInsn(ALOAD, throwableLocal);
		mv.visitInsn(ATHROW);
		
		//处理异常
		mv.visitLabel(exCatch);
		// chexTypes heads the instanceof chain over the declared exceptions, and chexF heads the
		// wrapping into NestedRuntimeException.
		Label chexTypes = new Label();
		Label chexF = new Label();
		
		mv.visitVarInsn(ASTORE, throwableLocal);
		mv.visitVarInsn(ALOAD, statusLocal);
		// chexTypes is placed only when there are declared exceptions, so both jumps choose chexF
		// otherwise; a jump to a label that is never visited would leave the code with an
		// unresolved target.
		mv.visitJumpInsn(IFNULL, exceptions != null && exceptions.length > 0 ? chexTypes : chexF);
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		mv.visitVarInsn(ALOAD, throwableLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "rollbackOn", "(Ljava/lang/Throwable;)Z");
		mv.visitJumpInsn(IFEQ, exceptions != null && exceptions.length > 0 ? chexTypes : chexF);
		
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEINTERFACE, "bxm/transaction/TransactionStatus", "setRollbackOnly", "()V");
		
		// For exceptions {A, B} the chain tests A and jumps on IFEQ to a fresh label, which is
		// visited at the top of the second pass; it then tests B and jumps on IFEQ to chexF. A
		// match is cast and rethrown as is, and i counts the passes so that only the last test
		// targets chexF.
		int i = 0;
		Label retLbl = null;
		if (exceptions != null && exceptions.length > 0) {
			mv.visitLabel(chexTypes);
			// exceptions holds internal names from the throws clause. An instance of a declared
			// type, or of a subclass of one, is rethrown unchanged.
			for (String exception : exceptions) {
				if (retLbl != null) {
					mv.visitLabel(retLbl);
				}
				
				mv.visitVarInsn(ALOAD, throwableLocal);
				// Replacing dots with slashes gives the internal form that INSTANCEOF and
				// CHECKCAST require.
				mv.visitTypeInsn(INSTANCEOF, exception.replace('.', '/'));
				
				retLbl = new Label();
				if (++i < exceptions.length) {
					mv.visitJumpInsn(IFEQ, retLbl);
				} else {
					mv.visitJumpInsn(IFEQ, chexF);
				}
				
				mv.visitVarInsn(ALOAD, throwableLocal);
				mv.visitTypeInsn(CHECKCAST, exception.replace('.', '/'));
				mv.visitInsn(ATHROW);
			}
		}
		
		mv.visitLabel(chexF);
		// A caught Exception that matches no declared type is wrapped in a new
		// NestedRuntimeException, built from its message with the exception itself as the cause,
		// and thrown.
		mv.visitTypeInsn(NEW, "bxm/instance/NestedRuntimeException");
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, throwableLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Exception", "getMessage", "()Ljava/lang/String;");
		
		mv.visitVarInsn(ALOAD, throwableLocal);
		mv.visitMethodInsn(INVOKESPECIAL, "bxm/instance/NestedRuntimeException", "<init>", "(Ljava/lang/String;Ljava/lang/Throwable;)V");
		mv.visitInsn(ATHROW);
		
		//处理错误
		mv.visitLabel(errCatch);
		// Errors follow the same mark-and-rethrow steps as runtime exceptions, and their rethrow
		// also lands in the catch-all handler.
		mv.visitVarInsn(ASTORE, throwableLocal);
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitJumpInsn(IFNULL, errThrow);
		
		mv.visitVarInsn(ALOAD, attrsLocal);
		mv.visitVarInsn(ALOAD, throwableLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/TransactionAttributes", "rollbackOn", "(Ljava/lang/Throwable;)Z");
		mv.visitJumpInsn(IFEQ, errThrow);
		
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEINTERFACE, "bxm/transaction/TransactionStatus", "setRollbackOnly", "()V");
		
		mv.visitLabel(errThrow);
		mv.visitVarInsn(ALOAD, throwableLocal);
		mv.visitInsn(ATHROW);
		
		//处理Finally块里异常
		mv.visitLabel(finalStore);
		// The catch-all handler acts as finally for exceptional exits. It takes any throwable that
		// leaves the body or one of the three handlers, commits or rolls back by the same tests as
		// the normal exit, then rethrows the saved throwable.
		finallyThrowableLocal = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, finallyThrowableLocal);
		
		mv.visitLabel(catchEnd);
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitJumpInsn(IFNULL, finalThrow);
		
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEINTERFACE, "bxm/transaction/TransactionStatus", "isCompleted", "()Z");
		mv.visitJumpInsn(IFNE, finalThrow);
		
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEINTERFACE, "bxm/transaction/TransactionStatus", "isRollbackOnly", "()Z");
		
		Label fCommit = new Label();
		// A commit is reached here whenever the status is not rollback-only. For example, a
		// runtime exception that rollbackOn rejects still commits the work done before it was
		// thrown.
		mv.visitJumpInsn(IFEQ, fCommit);
		
		mv.visitVarInsn(ALOAD, tmLocal);
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/PlatformTransactionManager", "rollback", "(Lbxm/transaction/TransactionStatus;)V");
		mv.visitJumpInsn(GOTO, finalThrow);
		
		mv.visitLabel(fCommit);
		mv.visitVarInsn(ALOAD, tmLocal);
		mv.visitVarInsn(ALOAD, statusLocal);
		mv.visitMethodInsn(INVOKEVIRTUAL, "bxm/transaction/PlatformTransactionManager", "commit", "(Lbxm/transaction/TransactionStatus;)V");
		
		mv.visitLabel(finalThrow);
		mv.visitVarInsn(ALOAD, finallyThrowableLocal);
		mv.visitInsn(ATHROW);
		
		// The JVM uses the first matching entry in table order, so RuntimeException must be
		// registered before Exception; otherwise exCatch would also receive runtime exceptions and
		// wrap them.
		mv.visitTryCatchBlock(tryStart, tryEnd, reCatch, "java/lang/RuntimeException");
		mv.visitTryCatchBlock(tryStart, tryEnd, exCatch, "java/lang/Exception");
		mv.visitTryCatchBlock(tryStart, tryEnd, errCatch, "java/lang/Error");
		// A null type makes the entry a catch-all over the body for any throwable the three typed
		// handlers do not take.
		mv.visitTryCatchBlock(tryStart, tryEnd, finalStore, null);
		// This second catch-all covers the handler code from reCatch up to catchEnd, so the
		// rethrows of all three handlers end in finalStore, where the transaction is finished.
		mv.visitTryCatchBlock(reCatch, catchEnd, finalStore, null);
		
		mv.visitMaxs(maxStack, maxLocals);
	}
	
	@Override
	public void visitEnd() {
		mv.visitEnd();
	}
	
	@Override
	public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
		// Frames are forwarded to the next visitor exactly as given, so their locals keep the
		// indices supplied by the caller.
		mv.visitFrame(type, nLocal, local, nStack, stack);
	}
	
	@Override
	public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		// LocalVariablesSorter remaps the index to the slot the variable was moved to.
		super.visitLocalVariable(name, desc, signature, start, end, index);
	}
	
	@Override
	public void visitLineNumber(int line, Label start) {
		// Line numbers pass through unchanged, so the rewritten body keeps its mapping to source
		// lines.
		mv.visitLineNumber(line, start);
	}

}
