/*
 * Marker sub-interface of PreProcessor that adds no methods of its own.
 */
package bxm;

public interface SystemPreProcessor extends PreProcessor {

}
