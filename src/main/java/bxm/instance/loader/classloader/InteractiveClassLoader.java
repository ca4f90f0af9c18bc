/*
 * Defines what callers can ask any interactive class loader: its lifecycle stage, pool status,
 * identity, sharing and pooling flags, and creation and destruction times, plus a destroy call.
 * The nested STAGE and STATUS classes hold the raw int codes used for these states.
 */
package bxm.instance.loader.classloader;

public interface InteractiveClassLoader {
	public ApplicationStage getStage();

	public ClassLoaderStatus getStatus();

	public String getUUID();
	
	public boolean isShared();
	
	public boolean isPooled();
	
	public boolean isDestroyed();
	
	public long getCreatedTime();
	
	public long getDestroyedTime();
	
	public void destroy();

	/**
	 * The high hex digit groups the phase: 0x1_ for the startup steps, then 0x2_, 0x3_, 0x4_ and
	 * 0x5_ for the later single states, with the low digit ordering steps inside a phase.
	 */
	public static final class STAGE {
		public static final int NOTHING = 0x00;
		public static final int STARTED_INITIALIZING = 0x11;
		public static final int STARTED_INITIALIZED = 0x12;
		public static final int STARTED_PRELOADING = 0x13;
		public static final int STARTED_PRELOADED = 0x14;

		public static final int PREPARED = 0x21;
		public static final int VALIDATING = 0x31;
		public static final int EMPLOYED = 0x41;
		public static final int THROWABLE = 0x51;
	}
	/**
	 * Plain int codes 0 to 3; nothing here ties them to the STAGE values.
	 */
	public static final class STATUS {
		public static final int UNMANAGED = 0;  // ClassLoader without a pool
		public static final int POOLED = 1;  // in pool
		public static final int INUSE = 2;  // out of the pool
		public static final int DIRTY = 3;
	}
}
