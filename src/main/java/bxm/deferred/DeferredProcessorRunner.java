/*
 * Runs one deferred processor task on a worker thread and keeps its status in the task monitor
 * while it runs. A processor that extends AbstractDeferredProcessor gets the framework instance
 * and runs against its datasource. Any other processor first gets a trace context from a
 * DeferredRun class loaded by name, then runs with the data object. A thrown error or a false
 * return counts as failure. The finally blocks record the trace outcome, clear the thread-bound
 * contexts and transaction state, call release on the processor monitor if one was given, and
 * remove the running entry.
 */
package bxm.deferred;

import bxm.app.Application;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.instance.FrameworkInstance;
import bxm.omm.root.IOmmObject;
import bxm.transaction.utils.TransactionUtilManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 이 클래스는 실제 비동기 서비스가 실행되는 클래스입니다.
 * </p>
 * 
 */
public class DeferredProcessorRunner implements Runnable {
	private Logger logger = LoggerFactory.getLogger(DeferredProcessorRunner.class);
	/**
	 * Operation name passed into the trace context and written in each termination log line.
	 */
	protected static final String DEFERRED_OPERATION_NAME = "deferredProcess";

	private DeferredProcessorMonitor processorMonitor;
	private DeferredTaskMonitor taskMonitor;
	private FrameworkInstance frameworkInstance;
	private Application application;
	private String deferredServiceName;
	private DeferredProcessor processor;
	private IOmmObject dataObject;

	private DeferredProcessorStatus status;

	DeferredProcessorRunner(DeferredTaskMonitor taskMonitor, DeferredProcessorMonitor processorMonitor, FrameworkInstance frameworkInstance,
			Application application, String deferredServiceName, String beanName, DeferredProcessor processor, IOmmObject dataObject) {
		this.taskMonitor = taskMonitor;
		this.processorMonitor = processorMonitor;
		if (application == null) {
			// With no application, the status takes the deferred service name where it would
			// otherwise take the application name.
			this.status = new DeferredProcessorStatus(deferredServiceName, beanName);
		} else {
			this.status = new DeferredProcessorStatus(application.getApplicationName(), beanName);
			this.application = application;
		}
		this.frameworkInstance = frameworkInstance;
		this.deferredServiceName = deferredServiceName;
		this.processor = processor;
		this.dataObject = dataObject;
	}

	/**
	 * <p>
	 * 비동기 서비스 클래스의 실행 상태를 반환한다.
	 * </p>
	 * 
	 * @return 비동기 서비스 클래스의 실행상태
	 */
	DeferredProcessorStatus getDeferredProcessorStatus() {
		return status;
	}

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	@Override
	public void run() {
		// The entry is registered before any work, and it is removed in the innermost finally, so
		// it goes away even when recording the outcome throws.
		this.taskMonitor.pushRunningTask(status.getWorker(), status);

		boolean isError = false;
		// This stays null on the AbstractDeferredProcessor path, so no termination status or debug
		// line is written for that path.
		ServiceTraceContextImpl traceContext = null;
		try {
			if (processor instanceof AbstractDeferredProcessor) {
				((AbstractDeferredProcessor) processor).setFrameworkInstance(frameworkInstance);
				// A false return from deferredProcess is treated as an error, the same as a thrown
				// exception.
				isError = !((AbstractDeferredProcessor) processor).deferredProcess(frameworkInstance.getDatasource());
			} else {
				status.setStartTime(System.currentTimeMillis());
				
				// The deferred.run system property can name another DeferredRun class; when it is
				// absent or empty, SimpleDeferredRun is used.
				String deferredRunPropName = System.getProperty(DeferredRun.DEFERRED_RUN);
				if (StringUtils.isEmpty(deferredRunPropName)) {
					deferredRunPropName = DeferredRun.DEFERRED_CLASSNAME;
				}
				
		    	// The class is loaded through the thread's context class loader and created with
		    	// newInstance, so it needs an accessible no-argument constructor; a load failure
		    	// lands in the catch and marks the run as an error.
		    	DeferredRun deferredRun = (DeferredRun)Thread.currentThread().getContextClassLoader().loadClass(deferredRunPropName).newInstance();
		    	traceContext = deferredRun.preDeferredRun(frameworkInstance, application, traceContext,
						deferredRunPropName, DEFERRED_OPERATION_NAME);
		    	
				// The application is bound to this thread so the processor can reach it; the inner
				// finally removes it again.
				ApplicationContextTrace.setCurrentApplication(application);

				isError = !processor.deferredProcess(dataObject);
			}
		} catch (Throwable e) {
			isError = true;
			logger.error(e.getMessage(), e);

			// ThreadDeath is rethrown after logging so the thread's stop proceeds, and the finally
			// cleanup still runs first.
			if (e instanceof ThreadDeath) {
				throw (ThreadDeath) e;
			}
		} finally {
			try {
				final String logFormat = "[{}] : deferredservice [{}/{}/{}] is {} terminated. elapsedtime [{}].";
				if (isError) {
					if (traceContext != null) {
						traceContext.setCurrentStatus(ServiceStatus.ERROR_TERMINATED);
						traceContext.setTerminatedTime(System.currentTimeMillis());

						logger.debug(logFormat, traceContext.getGUID(), application == null ? null : application.getApplicationName(), deferredServiceName,
								DEFERRED_OPERATION_NAME, "error", traceContext.getElapsedTime());
					}
				} else {
					if (traceContext != null) {
						traceContext.setCurrentStatus(ServiceStatus.NORMAL_TERMINATED);
						traceContext.setTerminatedTime(System.currentTimeMillis());

						logger.debug(logFormat, traceContext.getGUID(), application == null ? null : application.getApplicationName(), deferredServiceName,
								DEFERRED_OPERATION_NAME, "normal", traceContext.getElapsedTime());
					}
				}
			} catch (Exception ex) {
				// A failure while recording the outcome is wrapped and thrown, but the inner
				// finally still performs all cleanup.
				throw new IllegalStateException(ex);
			} finally {
				// Cleared so that no transaction, application or trace context from this run stays
				// bound to the worker thread.
				TransactionUtilManager.clear();

				ApplicationContextTrace.removeCurrentApplication();
				ContextTrace.removeLocalContext();

				if (this.processorMonitor != null) {
					this.processorMonitor.release();
				}

				// The end time is set on both paths, but this method sets the start time only on
				// the non-abstract path.
				status.setEndTime(System.currentTimeMillis());

				this.taskMonitor.removeRunningTask(status.getWorker());
			}
		}
	}
}
