/*
 * Abstract base for post-processors: subclasses must supply postProcess, while the exception
 * callback is optional and does nothing by default.
 */
package bxm;

import bxm.common.Context;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

public abstract class BizPostprocessor implements PostProcessor {

    @Override
    public abstract void postProcess(Context traceContext, ContextHeader header, IOmmObject reqOmm, IOmmObject resOmm) throws Exception;

    /**
     * Empty by default, so a subclass overrides it only when it needs to react to a failure.
     */
    public void onException(Context traceContext, ContextHeader header, IOmmObject reqOmm, IOmmObject resOmm, Throwable th) {
    }

}
