/*
 * Releasable handle to an application, reached through getApplication.
 */
package bxm.app.ref;

import bxm.Releasable;
import bxm.app.Application;

public interface ApplicationRef extends Releasable {

	public Application getApplication();

}
