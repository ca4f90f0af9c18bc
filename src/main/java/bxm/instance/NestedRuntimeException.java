package bxm.instance;

/**
 * Base unchecked exception of the framework, carrying a message and an optional cause. Woven
 * classes call the (String, Throwable) constructor.
 */
public class NestedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 5539212164208398153L;

    public NestedRuntimeException(String message) {
        super(message);
    }

    public NestedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
