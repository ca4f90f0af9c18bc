package bxm.omm.format.wrapper;

import java.io.Serializable;

/**
 * A date value that carries its own output format. Implementations extend java.util.Date (whose
 * public clone() satisfies {@link #clone()}), so a value of this type can always be used and
 * copied as a Date.
 */
public interface DateFormattedWrapper extends Serializable, Cloneable {

	Object clone() throws CloneNotSupportedException;
}
