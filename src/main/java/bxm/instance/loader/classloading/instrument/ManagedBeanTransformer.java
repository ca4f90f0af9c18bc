/*
 * ClassFileTransformer that passes every class it receives through ManagedBeanClassAdapter, so the
 * output carries a Spring @Component annotation naming the bean. The name is the configured
 * managedName, or the class's short name from ClassUtils when none is set. The bytes are parsed
 * with ClassReader and re-emitted by ApplicationClassWriterWithoutClassLoading built over the
 * given loader.
 */
package bxm.instance.loader.classloading.instrument;

import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class ManagedBeanTransformer implements ClassFileTransformer {
	
	/**
	 * 构件在容器中的名称，默认值为构件类名称
	 */
	private String managedName;
	
	public void setManagedName(String managedName) {
		this.managedName = managedName;
	}

	/* (non-Javadoc)
	 * @see java.lang.instrument.ClassFileTransformer#transform(java.lang.ClassLoader, java.lang.String, java.lang.Class, java.security.ProtectionDomain, byte[])
	 */
	@Override
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException {
		
		String managedName = StringUtils.hasText(this.managedName) ? this.managedName : ClassUtils.getShortName(className);

		byte[] result = classfileBuffer;
		
		//使runtime的class得到container的容室管理
		//通过无class加载器ClassWriter，实现流加载修改处理，不进行无效class的加载实现
		ClassWriter cw = new ApplicationClassWriterWithoutClassLoading(0, loader);
		ClassAdapter ca = new ManagedBeanClassAdapter(cw, managedName);
		// Fewer than 8 bytes cannot hold the magic number plus minor and major version, so such
		// input is rejected before parsing.
		if (result.length < 8) {
			throw new IllegalClassFormatException("insufficient class bytes length.");
		} else {
			ClassReader cr = new ClassReader(result);
			cr.accept(ca, 0);
			result = cw.toByteArray();
		}
		return result;
	}

}
