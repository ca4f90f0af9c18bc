/*
 * IOException subclass that also records a cause, set through initCause because the message-only
 * superclass constructor is used.
 */
package bxm.instance;

import java.io.IOException;

public class NestedIOException extends IOException {
    
    private static final long serialVersionUID = 8994370338638413621L;

    public NestedIOException(String message) {
        super(message);
    }
    
    public NestedIOException(String message, Throwable cause){
        super(message);
        initCause(cause);
    }

}
