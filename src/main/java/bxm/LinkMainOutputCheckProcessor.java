/*
 * Single hook that may replace the output object, given any earlier exception.
 */
package bxm;

import bxm.omm.root.IOmmObject;

public interface LinkMainOutputCheckProcessor {

    IOmmObject postLink(IOmmObject output, Exception prevEx) throws Exception;

}
