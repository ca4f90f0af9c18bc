/*
 * Logs, at debug level, the application, service and operation names from the trace context after
 * a service runs. The header, request data and response data are not read.
 */
package bxm.app;

import bxm.PostProcessor;
import bxm.common.Context;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplePostProcessor implements PostProcessor {
	
	private Logger logger = LoggerFactory.getLogger(SimplePostProcessor.class);
	
    @Override
	public void postProcess(Context traceContext,  ContextHeader header,  IOmmObject requestData, IOmmObject responseData) throws Exception {
		this.logger.debug("postProcess service [{}/{}/{}].", new Object[]{traceContext.getApplicationName(), traceContext.getServiceName(), traceContext.getServiceOperationName()});
	}

}
