/*
 * Reference-counting handle: enref takes a reference, deref drops one, and get returns the target.
 */
package bxm;

public interface Referent {

    public void enref();

    public void deref();

    public Object get();
}
