/*
 * Single hook that inspects the request object and returns a string.
 */
package bxm;

import bxm.omm.root.IOmmObject;

public interface LinkMainControlProcessor {

    String preLink(IOmmObject omm) throws Exception;

}
