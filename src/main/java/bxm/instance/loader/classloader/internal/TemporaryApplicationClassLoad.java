/*
 * Callback contract: runs work against a class loader reference and returns any result.
 */
package bxm.instance.loader.classloader.internal;

import bxm.instance.loader.classloader.ref.ClassLoaderRef;

public interface TemporaryApplicationClassLoad {

	Object loadProcess(ClassLoaderRef ref) throws Exception;
}
