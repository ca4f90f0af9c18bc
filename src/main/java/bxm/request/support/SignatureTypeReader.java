package bxm.request.support;

import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.ClassMetadata;

import java.io.IOException;
import java.util.Collection;

import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;

/**
 * Reads the generic signature of a field: the raw field type and its type argument, e.g.
 * "Ljava/util/List&lt;Lcom/x/Item;&gt;;" gives the collection type "java.util.List" and the
 * component type "com.x.Item". Every visit is also passed on to the given writer.
 * <p>
 * Whether the raw type is a collection is decided from its class: JDK types are checked directly,
 * other types through the resource loader's class metadata (interfaces and superclasses).
 */
class SignatureTypeReader implements SignatureVisitor {

	private final SignatureWriter delegate;

	private final ResourceLoader loader;

	/** number of class types opened and not yet ended */
	private int depth;

	/** the field is an array type */
	private boolean array;

	/** dotted raw type of the field */
	private String outerType;

	/** number of type arguments of the raw type */
	private int argumentCount;

	/** dotted raw type of the first type argument */
	private String argumentType;

	SignatureTypeReader(SignatureWriter delegate, ResourceLoader loader) {
		this.delegate = delegate;
		this.loader = loader;
	}

	/**
	 * @return the element type of a collection field, otherwise the raw field type; null when
	 *         neither is a class (e.g. a type variable)
	 */
	public String getComponentType() {
		if (getCollectionType() != null) {
			return argumentCount == 1 ? argumentType : null;
		}
		return array ? null : outerType;
	}

	/**
	 * @return the raw type of the field if it is a collection, otherwise null
	 */
	public String getCollectionType() {
		return !array && isCollection(outerType) ? outerType : null;
	}

	private boolean isCollection(String className) {
		if (className == null) {
			return false;
		}
		if (className.startsWith("java.")) {
			try {
				return Collection.class.isAssignableFrom(Class.forName(className, false, Collection.class.getClassLoader()));
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		if (loader == null) {
			return false;
		}
		try {
			ClassMetadata metadata = loader.getMetadataReader(className).getClassMetadata();
			String[] interfaceNames = metadata.getInterfaceNames();
			if (interfaceNames != null) {
				for (String interfaceName : interfaceNames) {
					if (isCollection(interfaceName)) {
						return true;
					}
				}
			}
			return isCollection(metadata.getSuperClassName());
		} catch (IOException e) {
			return false;
		}
	}

	private static String dotted(String internalName) {
		return internalName.replace('/', '.');
	}

	@Override
	public void visitClassType(String name) {
		if (depth == 0 && outerType == null) {
			outerType = dotted(name);
		} else if (depth == 1 && argumentCount == 1 && argumentType == null) {
			argumentType = dotted(name);
		}
		depth++;
		delegate.visitClassType(name);
	}

	@Override
	public void visitInnerClassType(String name) {
		if (depth == 1 && outerType != null) {
			outerType = outerType + "$" + name;
		} else if (depth == 2 && argumentCount == 1 && argumentType != null) {
			argumentType = argumentType + "$" + name;
		}
		delegate.visitInnerClassType(name);
	}

	@Override
	public void visitTypeArgument() {
		if (depth == 1) {
			argumentCount++;
		}
		delegate.visitTypeArgument();
	}

	@Override
	public SignatureVisitor visitTypeArgument(char wildcard) {
		if (depth == 1) {
			argumentCount++;
		}
		delegate.visitTypeArgument(wildcard);
		return this;
	}

	@Override
	public void visitEnd() {
		depth--;
		delegate.visitEnd();
	}

	@Override
	public SignatureVisitor visitArrayType() {
		if (depth == 0 && outerType == null) {
			array = true;
		}
		delegate.visitArrayType();
		return this;
	}

	@Override
	public void visitBaseType(char descriptor) {
		delegate.visitBaseType(descriptor);
	}

	@Override
	public void visitTypeVariable(String name) {
		delegate.visitTypeVariable(name);
	}

	@Override
	public void visitFormalTypeParameter(String name) {
		delegate.visitFormalTypeParameter(name);
	}

	@Override
	public SignatureVisitor visitClassBound() {
		delegate.visitClassBound();
		return this;
	}

	@Override
	public SignatureVisitor visitInterfaceBound() {
		delegate.visitInterfaceBound();
		return this;
	}

	@Override
	public SignatureVisitor visitSuperclass() {
		delegate.visitSuperclass();
		return this;
	}

	@Override
	public SignatureVisitor visitInterface() {
		delegate.visitInterface();
		return this;
	}

	@Override
	public SignatureVisitor visitParameterType() {
		delegate.visitParameterType();
		return this;
	}

	@Override
	public SignatureVisitor visitReturnType() {
		delegate.visitReturnType();
		return this;
	}

	@Override
	public SignatureVisitor visitExceptionType() {
		delegate.visitExceptionType();
		return this;
	}
}
