/*
 * Adapts an AbstractApplicationClassLoader into a releasable handle. Releasing it destroys the
 * loader unless it is already destroyed, then drops the reference to it.
 */
package bxm.instance.loader.classloader.ref;

import bxm.Releasable;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 引用对应的资源操作负责对象
 */
public final class ApplicationClassLoaderHandler implements LoaderHandle, Releasable {

	private Logger logger = LoggerFactory.getLogger(ApplicationClassLoaderHandler.class);
	/**
	 * 句柄夹杂的资源操作
	 */
	private AbstractApplicationClassLoader loader;
	
	private ApplicationClassLoaderHandler(AbstractApplicationClassLoader loader) {
		this.loader = loader;
	}
	
	/**
	 * 适配classLoader到handle处理
	 * @param loader
	 * @return
	 */
	public static ApplicationClassLoaderHandler adapt( final AbstractApplicationClassLoader loader) {
		return new ApplicationClassLoaderHandler(loader);
	}
	
	/* (non-Javadoc)
	 * @see bxm.Releasable#release()
	 */
	@Override
	public final void release(){
		logger.info("loader handler is released finally.");
		
		// The destroyed check keeps release from destroying a loader twice.
		if (!this.loader.isDestroyed()) {
			this.loader.destroy();
		}
		
		// After this, getClassLoader returns null, and a second release would throw
		// NullPointerException at isDestroyed, so release runs once per handler.
		this.loader = null;
	}

	@Override
	public final AbstractApplicationClassLoader getClassLoader() {
		return loader;
	}
}
