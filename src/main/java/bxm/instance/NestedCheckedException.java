package bxm.instance;

/**
 * Base checked exception of the framework, carrying a message and an optional cause.
 */
public class NestedCheckedException extends Exception {

    private static final long serialVersionUID = -2412383947123461893L;

    public NestedCheckedException(String message) {
        super(message);
    }

    public NestedCheckedException(String message, Throwable cause) {
        super(message, cause);
    }

}
