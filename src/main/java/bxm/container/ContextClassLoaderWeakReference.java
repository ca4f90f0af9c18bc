package bxm.container;

import java.lang.ref.WeakReference;

/**
 * Weak reference to a context class loader, usable as a map key. Two references are equal when
 * they were created for the same class loader, even after the loader has been collected.
 */
public class ContextClassLoaderWeakReference extends WeakReference<ClassLoader> {

	private final int identityHash;

	public ContextClassLoaderWeakReference(ClassLoader referent) {
		super(referent);
		this.identityHash = System.identityHashCode(referent);
	}

	@Override
	public int hashCode() {
		return identityHash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ContextClassLoaderWeakReference)) {
			return false;
		}
		ContextClassLoaderWeakReference other = (ContextClassLoaderWeakReference) obj;
		// A reference whose loader has been collected still equals itself (see this == obj).
		return identityHash == other.identityHash && get() == other.get();
	}

	@Override
	public String toString() {
		return "ContextClassLoaderWeakReference[" + get() + ", identity " + Integer.toHexString(identityHash) + "]";
	}
}
