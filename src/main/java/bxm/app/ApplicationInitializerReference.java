/*
 * Lets an application, passed only as a weak reference, be asked for bean names to pre-initialize
 * and be notified when that finishes.
 */
package bxm.app;

import java.lang.ref.WeakReference;

public interface ApplicationInitializerReference {

    public String[] getPreInitializableBeanNames(WeakReference<Application> appRef);

    public void preInitializeCompleted(WeakReference<Application> appRef);

}
