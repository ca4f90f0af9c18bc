package bxm.common;

import bxm.common.logging.ApplicationLogLevel;

import java.io.Serializable;

/**
 * The trace context of one service request, bound to the executing thread through ContextTrace.
 */
public interface Context extends Serializable {

	String getGUID();

	String getApplicationName();

	String getServiceName();

	String getServiceOperationName();

	/** null means the logger's own setting applies. */
	ApplicationLogLevel getLoggingLevel();

	String getSystemMode();

	String getContainerName();

	/** A value of 0 or less means no forced timeout. */
	long getForcedTimeout();

	/** -1 while the operation has not started. */
	long getOperationStartedTime();

	long getBeanfactoryAccessTime();
}
