/*
 * Shared accessor contract for objects that hold an application class loader.
 */
package bxm.instance.loader.classloader.ref;

import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;

/**
 * classLoader的句柄
 * 其他资源操作实现类继承于此
 */
public interface LoaderHandle {

	AbstractApplicationClassLoader getClassLoader();
}
