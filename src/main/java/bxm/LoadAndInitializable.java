/*
 * Initialization contract with a plain variant and a variant that receives a class-loader
 * reference.
 */
package bxm;

import bxm.instance.loader.classloader.ref.ClassLoaderRef;

public interface LoadAndInitializable {

    public boolean initialize();

    public boolean initialize(ClassLoaderRef loaderRef);

}
