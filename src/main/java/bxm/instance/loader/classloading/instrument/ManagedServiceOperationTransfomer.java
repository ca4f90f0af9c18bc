package bxm.instance.loader.classloading.instrument;

import bxm.service.ServiceOperation;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Map;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Makes a service class a container managed bean named after the service: it gets the
 * component annotation and becomes a ContainerManagedService whose executeServiceOperation
 * dispatches to the operation methods. The operations and the name are set just before each
 * service class is transformed.
 */
public class ManagedServiceOperationTransfomer implements ClassFileTransformer {

	private Map<String, ServiceOperation> serviceOperations;

	/**
	 * The service name the class is managed under.
	 */
	private String managedName;

	public void setServiceOperations(Map<String, ServiceOperation> serviceOperations) {
		this.serviceOperations = serviceOperations;
	}

	public void setManagedName(String managedName) {
		this.managedName = managedName;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

		// Fewer than 8 bytes cannot hold the class-file magic number and version.
		if (classfileBuffer.length < 8) {
			throw new IllegalClassFormatException("insufficient class bytes length.");
		}

		// Only the generated method needs sizes; its frames are written by the adapter, so the
		// frames of the other methods are kept as read and no type is looked up.
		ClassWriter cw = new ApplicationClassWriterWithoutClassLoading(ClassWriter.COMPUTE_MAXS, loader);
		ClassAdapter operationAdapter = new ManagedServiceOperationInterceptorClassAdapter(cw, this.serviceOperations, this.managedName);
		ClassAdapter ca = new ManagedBeanClassAdapter(operationAdapter, this.managedName);

		ClassReader cr = new ClassReader(classfileBuffer);
		cr.accept(ca, 0);
		return cw.toByteArray();
	}

}
