/*
 * Contract that pairs a check of whether a service may run under given control parameters with a
 * processing step over the request, its context and its header.
 */
package bxm;

import bxm.common.Context;
import bxm.instance.context.control.ControlParameters;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

public interface PreProcessor {

    public boolean checkIfRunnableService(ControlParameters controlParameters);

    public void preProcess(Context traceContext, ContextHeader header, IOmmObject reqOmm) throws Exception;

}
