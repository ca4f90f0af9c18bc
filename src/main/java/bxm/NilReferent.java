/*
 * Singleton null-object Referent: calling enref or get throws NilRefException, while deref does
 * nothing, so releasing it more than once is harmless.
 */
package bxm;

public final class NilReferent implements Referent {

    private static final Referent ref = new NilReferent();

    private NilReferent() {

    }

    public static Referent nilReferent() {

        return ref;
    }

    @Override
    public final void enref() {

        throw new NilRefException();
    }

    @Override
    public final void deref() {

    }

    @Override
    public final Object get() {

        throw new NilRefException();
    }

}
