/*
 * Serves as an ASM class writer whose common-super-class answers come from parsed class-file
 * headers rather than from loaded classes. getCommonSuperClass asks isAssignableFrom, isInterface
 * and superName, and each of these goes through header. header reads "<internal name>.class" as a
 * resource of the given loader and keeps only the access flags, super name and interfaces. Every
 * lookup, including a failed one, is cached in headers for the life of this writer.
 */
package bxm.instance.loader.classloading.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassWriter whose frame computation never loads classes: the common super class of two types
 * is found by reading the class files of their hierarchies through the given loader.
 */
public class ApplicationClassWriterWithoutClassLoading extends ClassWriter {

	private static Logger logger = LoggerFactory.getLogger(ApplicationClassWriterWithoutClassLoading.class);

	private static final String OBJECT = "java/lang/Object";

	private final ClassLoader loader;

	/** internal name -> header of its class file, null when the class file is not found */
	private final Map<String, ClassHeader> headers = new HashMap<String, ClassHeader>();

	public ApplicationClassWriterWithoutClassLoading(int flags, ClassLoader loader) {
		super(flags);
		this.loader = loader;
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		if (type1.equals(type2)) {
			return type1;
		}
		// If type2 is, extends or implements type1, then type1 is the narrowest common type.
		if (isAssignableFrom(type1, type2)) {
			return type1;
		}
		if (isAssignableFrom(type2, type1)) {
			return type2;
		}
		// An unrelated pair that involves an interface resolves to Object instead of searching for
		// a shared interface.
		if (isInterface(type1) || isInterface(type2)) {
			return OBJECT;
		}
		// Walks up type1's superclass chain and returns the first ancestor that type2 is
		// assignable to. For example, with B extends A, A extends C and D extends C, A is not an
		// ancestor of D but C is, so C is returned. superName gives null past the top or for an
		// unreadable class, which ends the loop.
		for (String type = superName(type1); type != null; type = superName(type)) {
			if (isAssignableFrom(type, type2)) {
				return type;
			}
		}
		return OBJECT;
	}

	/**
	 * True when sub is, extends or implements type.
	 */
	private boolean isAssignableFrom(String type, String sub) {
		// Object accepts every type, so the search stops without reading its class file.
		if (type.equals(sub) || OBJECT.equals(type)) {
			return true;
		}
		ClassHeader header = header(sub);
		// A class file that cannot be found or parsed makes the type count as unrelated.
		if (header == null) {
			return false;
		}
		if (header.superName != null && isAssignableFrom(type, header.superName)) {
			return true;
		}
		for (String itf : header.interfaces) {
			if (isAssignableFrom(type, itf)) {
				return true;
			}
		}
		return false;
	}

	private boolean isInterface(String type) {
		ClassHeader header = header(type);
		return header != null && (header.access & Opcodes.ACC_INTERFACE) != 0;
	}

	private String superName(String type) {
		ClassHeader header = header(type);
		return (header != null) ? header.superName : null;
	}

	private ClassHeader header(String type) {
		// containsKey rather than a null check on get, so lookups that failed and were cached as
		// null are not retried.
		if (headers.containsKey(type)) {
			return headers.get(type);
		}
		ClassHeader header = null;
		String resource = type + ".class";
		// A null loader falls back to the system class loader's resources.
		InputStream in = (loader != null) ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
		if (in != null) {
			try {
				ClassReader reader = new ClassReader(ClassResourceReader.readClassResource(in));
				header = new ClassHeader(reader.getAccess(), reader.getSuperName(), reader.getInterfaces());
			} catch (IOException e) {
				logger.debug("class file [{}] can not be read for frame computation.", resource, e);
			} catch (RuntimeException e) {
				logger.debug("class file [{}] can not be parsed for frame computation.", resource, e);
			}
		} else {
			logger.debug("class file [{}] is not found for frame computation.", resource);
		}
		headers.put(type, header);
		return header;
	}

	private static class ClassHeader {
		final int access;
		final String superName;
		final String[] interfaces;

		ClassHeader(int access, String superName, String[] interfaces) {
			this.access = access;
			this.superName = superName;
			// A missing interface array becomes empty, so isAssignableFrom can loop without a null
			// check.
			this.interfaces = (interfaces != null) ? interfaces : new String[0];
		}
	}
}
