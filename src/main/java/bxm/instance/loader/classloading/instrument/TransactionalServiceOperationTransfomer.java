/*
 * Runs every class it is handed through TransactionalServiceOperationInterceptorClassAdapter and
 * returns the rewritten bytes. The method map and rollback sets are prepared before transform
 * runs. forMethods derives a transformer for another method map that shares the same rollback
 * sets.
 */
package bxm.instance.loader.classloading.instrument;

import bxm.instance.loader.support.TargetMethodDefinition;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class TransactionalServiceOperationTransfomer implements ClassFileTransformer {
	
	private boolean standAlone;
	
	/**
	 * Filled by callers through the getters; the same instances reach every adapter and every
	 * transformer made by forMethods.
	 */
	private Set<Class<? extends Throwable>> rollbackFors = new HashSet<Class<? extends Throwable>>(); // 롤백조건 예외들.
	private Set<Class<? extends Throwable>> noRollbackFors = new HashSet<Class<? extends Throwable>>(); // 롤백비조건 예외들.
	
	public TransactionalServiceOperationTransfomer( boolean standAlone ) {
		this.standAlone = standAlone;
	}
	
	private Map<TargetMethodDefinition,Map<String,Object>> transactionInstrumentableMethods = new HashMap<TargetMethodDefinition,Map<String,Object>>();

	public void setTransactionInstrumentableMethods( Map<TargetMethodDefinition,Map<String,Object>> instrumentableMethods ) {
		this.transactionInstrumentableMethods = instrumentableMethods;
	}
	
	/**
	 * A transformer for one class's methods that shares this one's mode and rollback rules.
	 */
	public TransactionalServiceOperationTransfomer forMethods( Map<TargetMethodDefinition,Map<String,Object>> instrumentableMethods ) {
		TransactionalServiceOperationTransfomer transformer = new TransactionalServiceOperationTransfomer( standAlone );
		// Shared, not copied: a class added to either transformer's set is seen by both.
		transformer.rollbackFors = rollbackFors;
		transformer.noRollbackFors = noRollbackFors;
		transformer.setTransactionInstrumentableMethods( instrumentableMethods );
		return transformer;
	}
	
	public Set<Class<? extends Throwable>> getRollbackFors() {
		return rollbackFors;
	}

	public Set<Class<? extends Throwable>> getNoRollbackFors() {
		return noRollbackFors;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		
		byte[] result = classfileBuffer;
		
		// COMPUTE_MAXS and COMPUTE_FRAMES make ASM recompute stack sizes and frames after the
		// interceptor adds code.
		ClassWriter cw = new ApplicationClassWriterWithoutClassLoading( ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, loader );
		
		ClassAdapter ca = new TransactionalServiceOperationInterceptorClassAdapter( cw, transactionInstrumentableMethods, rollbackFors, noRollbackFors, standAlone );
		// A class file needs at least 8 bytes, its magic number and version, before ClassReader
		// can parse it.
		if (result.length < 8) {
			throw new IllegalClassFormatException("insufficient class bytes length.");
		}
		
		ClassReader cr = new ClassReader( result );
		cr.accept( ca, 0 );
		// Re-serialized even when no method matched, so a new array is returned for every class.
		result = cw.toByteArray();
		
		return result;
	}

}
