/*
 * Wraps a releasable object in a referent and returns that object cast to Application, so the
 * wrapped object must be an Application.
 */
package bxm.app.ref;

import bxm.Releasable;
import bxm.ReleasableReferent;
import bxm.app.Application;

public class ApplicationHandleReferent extends ReleasableReferent 
	implements ApplicationHandle {

	public ApplicationHandleReferent(Releasable ref) {
		super(ref);
	}

	@Override
	public Application getApplication() {
		return (Application)this.get();
	}
}
