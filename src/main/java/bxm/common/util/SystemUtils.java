package bxm.common.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.UUID;

/**
 * System level utilities: identifiers, CPU time and loader switches.
 */
public abstract class SystemUtils {

	/** System property that turns on class loader tracing at info level. */
	private static final String LOADER_VERBOSE_PROPERTY = "bxm.loader.verbose";

	private static final boolean loaderVerbose = Boolean.getBoolean(LOADER_VERBOSE_PROPERTY);

	private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	private static final boolean cpuTimeSupported = threadMXBean.isCurrentThreadCpuTimeSupported();

	/** A 32 character hex id, URL safe. */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A random UUID in its usual 36 character form. */
	public static String generateRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/** CPU time of the calling thread in nanoseconds, or -1 when it is not measured. */
	public static long getCurrentThreadCpuTime() {
		return cpuTimeSupported ? threadMXBean.getCurrentThreadCpuTime() : -1L;
	}

	public static boolean isLoaderVerbose() {
		return loaderVerbose;
	}
}
