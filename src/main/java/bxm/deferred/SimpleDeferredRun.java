/*
 * Builds and installs the service trace context for a deferred run that has no incoming request.
 * It creates a context header of the class named by the framework's request type and fills in a
 * fixed remote address and user id. It then builds a trace context with a new GUID, the
 * application's log level and the framework instance identity. That context becomes the thread's
 * local context and is marked running before it is returned; postDeferredRun does nothing.
 */
package bxm.deferred;

import bxm.app.Application;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.SystemUtils;
import bxm.container.ServiceTraceContextImpl;
import bxm.instance.FrameworkInstance;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

public class SimpleDeferredRun implements DeferredRun {

	@Override
	public ServiceTraceContextImpl preDeferredRun(FrameworkInstance frameworkInstance, Application application, ServiceTraceContextImpl traceContext, String deferredServiceName, String deferredOperationName)
			throws Exception {
		// A null application raises NullPointerException here, and the runner's catch records that
		// as an error.
		ApplicationLogLevel logLevel = application.getLogLevel();
		
		ContextHeader cHeader = (ContextHeader) Thread.currentThread().getContextClassLoader()
				.loadClass(frameworkInstance.getInstanceContext().getRequestType().getHeaderClassName()).newInstance();
		
		cHeader.setRemoteAddr("localhost");
		((IOmmObject)cHeader).set("userId", "deferredProcessor");
		
		traceContext = new ServiceTraceContextImpl(SystemUtils.generateGUID(),
				application.getApplicationName(), deferredServiceName,
				deferredOperationName, logLevel, cHeader.getUserId(),
				cHeader.getRemoteAddr(), ServiceStatus.STARTED,
				System.currentTimeMillis(), -1L, -1L, frameworkInstance.getName(),
				frameworkInstance.getContainerName(), frameworkInstance.getContainerName(),
				frameworkInstance.getSystemMode());
		
		traceContext.setContextHeader(cHeader);
		traceContext.setMessageSource(frameworkInstance.getMessageSource());
		ContextTrace.setLocalContext(traceContext);
		traceContext.setCurrentStatus(ServiceStatus.RUNNING);
		
		return traceContext;
	}
	
	@Override
	public void postDeferredRun() {
		// nothing to do.
	}

}
