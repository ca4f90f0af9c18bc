/*
 * Default implementation that names no beans for pre-initialization, returning an empty array, and
 * ignores the completion notice.
 */
package bxm.app;

import java.lang.ref.WeakReference;

public class ApplicationInitializerReferenceImpl implements ApplicationInitializerReference {

    @Override
    public String[] getPreInitializableBeanNames(WeakReference<Application> appRef) {
        return new String[0];
    }

    @Override
    public void preInitializeCompleted(WeakReference<Application> appRef) {

    }

}
