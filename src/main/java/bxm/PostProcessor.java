/*
 * Contract for a step that runs with the trace context, the header, and the request and response
 * objects.
 */
package bxm;

import bxm.common.Context;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

public interface PostProcessor {

    public void postProcess(Context traceContext, ContextHeader header, IOmmObject reqOmm, IOmmObject resOmm) throws Exception;

}
