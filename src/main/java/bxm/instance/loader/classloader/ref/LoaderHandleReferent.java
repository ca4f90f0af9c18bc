package bxm.instance.loader.classloader.ref;

import bxm.Releasable;
import bxm.ReleasableReferent;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;

/**
 * 将LoaderHandle嵌入到ReleasableReferent中
 *
 */
public class LoaderHandleReferent extends ReleasableReferent implements LoaderHandle {

	public LoaderHandleReferent(Releasable ref) {
		super(ref);
	}

	/* (non-Javadoc)
	 * @see bxm.instance.loader.classloader.ref.LoaderHandle#getClassLoader()
	 */
	@Override
	public AbstractApplicationClassLoader getClassLoader() {
		// The referent's value is the wrapped handle, which holds the loader.
		return ((LoaderHandle) this.get()).getClassLoader();
	}
}
