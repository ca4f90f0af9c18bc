package bxm.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that resolves classes through a chosen class loader. The loader can be
 * switched between reads, so a header can be read with the framework's loader and the body that
 * follows with the application's.
 */
public class OmmDeserializer extends ObjectInputStream {

	private volatile ClassLoader classLoaderToUse;

	public OmmDeserializer(InputStream in, ClassLoader classLoader) throws IOException {
		super(in);
		this.classLoaderToUse = classLoader;
	}

	/**
	 * Sets the loader used for the objects read from now on.
	 */
	public void setClassLoaderToUse(ClassLoader classLoader) {
		this.classLoaderToUse = classLoader;
	}

	/**
	 * Reads the next object.
	 */
	public Object deserialize() throws IOException, ClassNotFoundException {
		return readObject();
	}

	/**
	 * Loads the class with the chosen loader; classes it does not know (primitive types, or no
	 * loader given) are resolved the standard way.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		ClassLoader loader = classLoaderToUse;
		if (loader != null) {
			try {
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				// falls back to the standard resolution below
			}
		}
		return super.resolveClass(desc);
	}
}
