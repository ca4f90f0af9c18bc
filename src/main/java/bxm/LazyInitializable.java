/*
 * Contract for deferred initialization that reports success as a boolean.
 */
package bxm;

public interface LazyInitializable {

    public boolean lazyInitialize();

}
