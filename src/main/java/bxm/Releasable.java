/*
 * Contract for an object that can be released, as ReleasableReferent does when its count runs out.
 */
package bxm;

public interface Releasable {

    public void release();

}
