/*
 * Overrides only preProcess from the adapter. It logs, at debug level, the application, service
 * and operation names from the trace context before a service runs, and ignores the header and
 * request data.
 */
package bxm.app;

import bxm.common.Context;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BXM 적용 어플리케이션의 SimplePreProcessor.
 * 
 *
 */
public class SimplePreProcessor extends ApplicationPreProcessorAdapter {
	
	private Logger logger = LoggerFactory.getLogger(SimplePreProcessor.class);
	
    @Override
	public void preProcess(Context traceContext, ContextHeader header, IOmmObject requestData) throws Exception {
		this.logger.debug("preProcess service [{}/{}/{}].", new Object[]{traceContext.getApplicationName(), traceContext.getServiceName(), traceContext.getServiceOperationName()});
	}
}
