/*
 * Wraps a shared Referent whose value is an ApplicationClassLoaderHandler, and exposes that
 * handler's class loader, its resource loader and an instrumentable view of it. enref adds a
 * reference to the same Referent, marks the loader INUSE and hands back a fresh wrapper. release
 * and finalize drop this wrapper's reference.
 */
package bxm.instance.loader.classloader.ref;

import bxm.NilReferent;
import bxm.Referent;
import bxm.instance.instrument.InstrumentTargetFilter;
import bxm.instance.instrument.InstrumentableClassLoader;
import bxm.instance.loader.classloader.ClassLoaderStatus;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;
import bxm.instance.loader.resource.ResourceLoader;

/**
 * 引用加锁，并负责在最后进行解除加锁处理
 */
public class ApplicationClassLoaderHandleRef implements ClassLoaderRef {
	
	/**
	 * application引用
	 */
	private Referent refee;
	
	private ApplicationClassLoaderHandleRef(Referent ref) {
		this.refee = ref;
	}
	
	public static ApplicationClassLoaderHandleRef refInstance(Referent ref) {
		return new ApplicationClassLoaderHandleRef(ref);
	}

	public final ClassLoaderRef enref() {
		this.refee.enref();
		((ApplicationClassLoaderHandler)refee.get()).getClassLoader().setStatus(ClassLoaderStatus.INUSE);
		// The new wrapper shares the same Referent, so each wrapper returned here needs its own
		// release.
		return ApplicationClassLoaderHandleRef.refInstance(refee);
	}
	
	@Override
	public final AbstractApplicationClassLoader getClassLoader() {
		return ((ApplicationClassLoaderHandler)this.refee.get()).getClassLoader();
	}

	@Override
	public final InstrumentableClassLoader getInstrumentableClassLoader(InstrumentTargetFilter filter) {
		return new InstrumentableClassLoader(this.getClassLoader(), filter);
	}

	@Override
	public final ResourceLoader getResourceLoader() {
		return this.getClassLoader().getResourceLoader();
	}

	/* (non-Javadoc)
	 * @see bxm.Releasable#release()
	 */
	@Override
	public final void release() {
		Referent ref = this.refee;
		// The nil referent is swapped in before deref so that finalize later sees NilReferent and
		// does not deref a second time.
		refee = NilReferent.nilReferent();
		ref.deref();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void finalize() {
		if (!(this.refee instanceof NilReferent)) {
			this.refee.deref();
		}
	}

}
