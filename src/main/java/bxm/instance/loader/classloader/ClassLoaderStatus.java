package bxm.instance.loader.classloader;

import bxm.instance.loader.classloader.InteractiveClassLoader.STATUS;

/**
 * Pool status of an application class loader; the values are those of InteractiveClassLoader.STATUS.
 */
public enum ClassLoaderStatus {
	UNMANAGED (STATUS.UNMANAGED, "unmanaged"),
	POOLED (STATUS.POOLED, "pooled"),
	INUSE (STATUS.INUSE, "inuse"),
	DIRTY (STATUS.DIRTY, "dirty");

	private final int status;
	private final String statusName;

	private ClassLoaderStatus(int status, String statusName) {
		this.status = status;
		this.statusName = statusName;
	}

	public String statusName() {
		return this.statusName;
	}
	public int status() {
		return this.status;
	}
}
