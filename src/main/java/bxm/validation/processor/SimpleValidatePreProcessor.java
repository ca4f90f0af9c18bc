/*
 * Validates the incoming omm object before a service runs by passing it to
 * ValidationUtils.validate; any exception that call throws leaves preProcess unchanged and reaches
 * the caller.
 */
package bxm.validation.processor;

import bxm.SystemPreProcessor;
import bxm.common.Context;
import bxm.instance.context.control.ControlParameters;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.validation.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Validates the request omm object before the service runs
 * 
 */
public class SimpleValidatePreProcessor implements SystemPreProcessor {

	private Logger logger = LoggerFactory.getLogger(SimpleValidatePreProcessor.class);
	
	@Override
	public boolean checkIfRunnableService(ControlParameters controlParameters) {
		// Returning true applies this check to every service, whatever the control parameters
		// hold.
		return true;
	}

	@Override
	public void preProcess(Context traceContext, ContextHeader header, IOmmObject requestData) throws Exception {
		logger.info("Strat to validate the input omm object");
		// A null request is skipped, not rejected.
		if(requestData != null)
			ValidationUtils.validate(requestData);

	}

}
