/*
 * Reference count wrapped around a Releasable. The count starts at one; enref raises it and deref
 * lowers it, calling release on the target once the count reaches zero or below. Both updates are
 * synchronized, and get returns the target itself.
 */
package bxm;

public abstract class ReleasableReferent implements Referent {

    protected volatile int count = 1;

    protected final Releasable ref;

    public ReleasableReferent(Releasable ref) {

        this.ref = ref;
    }

    @Override
    public final synchronized void deref() {

        if (--count <= 0) {
            ref.release();
        }
    }

    @Override
    public final synchronized void enref() {

        ++count;
    }

    @Override
    public Object get() {

        return ref;
    }

    public final synchronized int getCount() {

        return count;
    }


}
