/*
 * Counted reference to an application handler shared through a Referent. enref raises the count
 * and returns a new reference to the same referent, while deref and release lower it.
 */
package bxm.app.ref;

import bxm.NilReferent;
import bxm.Referent;
import bxm.app.Application;

public class ApplicationHandleRef implements ApplicationRef {
	private Referent refee;
	
	private ApplicationHandleRef(Referent ref) {
		this.refee = ref;
	}
	
	public static ApplicationHandleRef refInstance(Referent ref) {
		return new ApplicationHandleRef(ref);
	}
	
	public final ApplicationRef enref() {
		this.refee.enref();
		return ApplicationHandleRef.refInstance(this.refee);
	}
	
	public final void deref() {
		this.refee.deref();
	}

	@Override
	public final Application getApplication() {
		// Expects the referent to hold an ApplicationHandler; any other object fails here with
		// ClassCastException.
		return ((ApplicationHandler)this.refee.get()).getApplication();
	}

	@Override
	public final void release() {
		Referent ref = this.refee;
		// The nil referent is swapped in before deref, so a second release acts on the nil
		// referent instead of lowering the shared count again.
		this.refee = NilReferent.nilReferent();
		ref.deref();
	}
}
