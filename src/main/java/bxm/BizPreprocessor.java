/*
 * Abstract base for pre-processors that leaves preProcess to subclasses and treats every service
 * as runnable unless a subclass overrides the check.
 */
package bxm;

import bxm.common.Context;
import bxm.instance.context.control.ControlParameters;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

public abstract class BizPreprocessor implements PreProcessor {

    @Override
    public abstract void preProcess(Context traceContext, ContextHeader header, IOmmObject reqOmm) throws Exception;

    @Override
    public boolean checkIfRunnableService(ControlParameters controlParameters) {
        return true;
    }

}
