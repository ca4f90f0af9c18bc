/*
 * Contract for one-step initialization that reports success as a boolean.
 */
package bxm;

public interface Initializable {

    public boolean initialize();

}
