package bxm.deferred;

import bxm.app.Application;
import bxm.container.ServiceTraceContextImpl;
import bxm.instance.FrameworkInstance;

/**
 * The implementation is loaded by class name and needs a public no-argument constructor.
 */
public interface DeferredRun {
	/* 시스템 속성 */
	static final String DEFERRED_RUN = "deferred.run";
	
	/* 비동기 서비스 실행 후 수행 메소드 실행 로직 클래스 */
	static final String DEFERRED_CLASSNAME = SimpleDeferredRun.class.getName();

	/**
	 * May throw; the runner then counts the run as an error.
	 */
	ServiceTraceContextImpl preDeferredRun(FrameworkInstance frameworkInstance, Application application, ServiceTraceContextImpl traceContext, String deferredServiceName, String deferredOperationName)
			throws Exception;
	
	void postDeferredRun();
}
