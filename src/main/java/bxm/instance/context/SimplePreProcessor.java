/*
 * Guards service calls. checkIfRunnableService lets every call through while the current
 * application is in the VALIDATING stage. Otherwise it rejects locked transactions, calls outside
 * the availability window and calls inside the suspension window, recording a RESTRICTED status
 * with a reason tag each time. preProcess then requires the header's sysTypFlag to equal the
 * context's system mode and throws RestrictedServiceOperationException when they differ.
 */
package bxm.instance.context;

import bxm.SystemPreProcessor;
import bxm.app.Application;
import bxm.common.Context;
import bxm.common.ServiceStatus;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;
import bxm.instance.RestrictedServiceOperationException;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class SimplePreProcessor implements SystemPreProcessor {

	private Logger logger = LoggerFactory.getLogger(SimplePreProcessor.class);

	@Override
	public boolean checkIfRunnableService(ControlParameters controlParameters) {
		logger.debug("checkIfRunnableService service [{}/{}/{}].", controlParameters.getApplicationName(),
				controlParameters.getServiceName(), controlParameters.getOperationName());
		Application currentApplication = ApplicationContextTrace.getCurrentApplication();
		// The VALIDATING bypass is checked first, so an application under validation skips the
		// lock and time-window checks; when there is no current application, the bypass does not
		// apply.
		if (currentApplication != null && ApplicationStage.VALIDATING == currentApplication.getStage()) {
			return true;
		}
		if (controlParameters.isTrLock()) {
			ServiceStatus status = ServiceStatus.RESTRICTED;
			LApplicationContext.updateServiceStatus(status, "[LOCKED]");
			return false;
		}
		Date currentDate = new Date(System.currentTimeMillis());
		// Both bounds are strict. With begin at 100 ms and end at 200 ms, a call at 200 ms, or at
		// 100 ms, is rejected as SUSPENDED.
		if (!(currentDate.after(controlParameters.getTranAvailalbeBegin())
				&& currentDate.before(controlParameters.getTranAvailableEnd()))) {
			ServiceStatus status = ServiceStatus.RESTRICTED;
			LApplicationContext.updateServiceStatus(status, "[SUSPENDED]");
			return false;
		}
		// The suspension bounds are strict as well, so a call exactly at the suspend begin or end
		// instant is still allowed.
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
		// The header is cast to IOmmObject to read the field by name; a header of any other type
		// throws ClassCastException here.
		String sysTypFlag = (String) ((IOmmObject) header).get("sysTypFlag");
		String systemMode = traceContext.getSystemMode();
		// A missing or blank value on either side counts as a mismatch, so both must have text and
		// be equal.
		if (!(StringUtils.hasText(systemMode) && StringUtils.hasText(sysTypFlag) && systemMode.equals(sysTypFlag))) {
			ServiceStatus status = ServiceStatus.RESTRICTED;
			LApplicationContext.updateServiceStatus(status, "[INVALID SYSTEMMODE '" + sysTypFlag + "']");
			throw new RestrictedServiceOperationException(header.getService(), header.getOperation(), status,
					"[INVALID SYSTEMMODE '" + sysTypFlag + "']", null);
		}
	}
}
