/*
 * Post-processor that must also handle exceptions, receiving the throwable alongside the context,
 * header, request and response.
 */
package bxm;

import bxm.common.Context;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

public interface SystemPostProcessor extends PostProcessor {

    public void onException(Context traceContext, ContextHeader header, IOmmObject reqOmm, IOmmObject resOmm, Throwable th);

}
