/*
 * A post-processing hook that only logs, at debug level, the application, service and operation
 * taken from the trace context. It changes no header or payload data on either the success path or
 * the exception path.
 */
package bxm.instance.context;

import bxm.SystemPostProcessor;
import bxm.common.Context;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class TargetPostProcessor implements SystemPostProcessor {

	private Logger logger = LoggerFactory.getLogger(TargetPostProcessor.class);

	@Override
	public void postProcess(Context traceContext, ContextHeader header, IOmmObject requestData, IOmmObject responseData)
			throws Exception {
		logger.debug("postProcess service [{}/{}/{}].", traceContext.getApplicationName(), traceContext.getServiceName(),
				traceContext.getServiceOperationName());
	}

	@Override
	public void onException(Context traceContext, ContextHeader header, IOmmObject requestData,
			IOmmObject responseData, Throwable ex) {
		// ex must be non-null, since its message is read for the fourth log field.
		logger.debug("postProcess service on error [{}/{}/{}/{}].", traceContext.getApplicationName(),
				traceContext.getServiceName(), traceContext.getServiceOperationName(), ex.getMessage());
	}
}
