/*
 * Decides whether a service may run, in order: a transaction lock, then the availability window,
 * then the suspension window. The first check that fails records a RESTRICTED status with a reason
 * tag and returns false. No application-stage bypass exists here, and preProcess only writes a
 * debug line.
 */
package bxm.instance.context;

import bxm.SystemPreProcessor;
import bxm.common.Context;
import bxm.common.ServiceStatus;
import bxm.container.LApplicationContext;
import bxm.instance.context.control.ControlParameters;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class TargetPreProcessor implements SystemPreProcessor {

	private Logger logger = LoggerFactory.getLogger(TargetPreProcessor.class);

	@Override
	public boolean checkIfRunnableService(ControlParameters controlParameters) {
		logger.debug("checkIfRunnableService service [{}/{}/{}].", controlParameters.getApplicationName(),
				controlParameters.getServiceName(), controlParameters.getOperationName());
		if (controlParameters.isTrLock()) {
			ServiceStatus status = ServiceStatus.RESTRICTED;
			LApplicationContext.updateServiceStatus(status, "[LOCKED]");
			return false;
		}
		Date currentDate = new Date(System.currentTimeMillis());
		// The bounds are strict, so a call at exactly the available begin or end instant falls
		// outside the window and is refused.
		if (!(currentDate.after(controlParameters.getTranAvailalbeBegin())
				&& currentDate.before(controlParameters.getTranAvailableEnd()))) {
			ServiceStatus status = ServiceStatus.RESTRICTED;
			LApplicationContext.updateServiceStatus(status, "[SUSPENDED]");
			return false;
		}
		// An instant strictly between the suspend begin and end is refused; calls exactly on
		// either bound pass.
		if (currentDate.after(controlParameters.getTranSuspendBegin())
				&& currentDate.before(controlParameters.getTranSuspendEnd())) {
			ServiceStatus status = ServiceStatus.RESTRICTED;
			LApplicationContext.updateServiceStatus(status, "[SUSPENDED]");
			return false;
		}
		return true;
	}

	@Override
	public void preProcess(Context traceContext, ContextHeader header, IOmmObject requestData) throws Exception {
		logger.debug("preProcess service [{}/{}/{}].", traceContext.getApplicationName(), traceContext.getServiceName(),
				traceContext.getServiceOperationName());
	}
}
