/*
 * Exposes the application behind a handle through a single getter.
 */
package bxm.app.ref;

import bxm.app.Application;

public interface ApplicationHandle {
	public Application getApplication();
}
