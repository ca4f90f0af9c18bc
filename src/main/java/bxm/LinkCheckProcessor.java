/*
 * Hooks around a link call: a boolean-returning check on the request, a handler given the output,
 * and a completion callback that also receives any earlier exception.
 */
package bxm;

import bxm.omm.root.IOmmObject;

public interface LinkCheckProcessor {

    boolean preHandle(IOmmObject omm) throws Exception;

    void postHandle(IOmmObject output, IOmmObject omm) throws Exception;

    void afterCompletion(IOmmObject output, IOmmObject omm, Exception prevEx) throws Exception;

}
