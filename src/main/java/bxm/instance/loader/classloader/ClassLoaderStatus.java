/*
 * Each constant carries a lower-case text name, returned by statusName, separate from the
 * constant's own name().
 */
package bxm.instance.loader.classloader;

/**
 * Pool status of an application class loader.
 */
public enum ClassLoaderStatus {
	UNMANAGED ("unmanaged"),
	POOLED ("pooled"),
	INUSE ("inuse"),
	DIRTY ("dirty");

	private final String statusName;

	private ClassLoaderStatus(String statusName) {
		this.statusName = statusName;
	}

	public String statusName() {
		return this.statusName;
	}
}
