/*
 * Unchecked exception whose message always starts with "Invalid Bxm Instance configuration." and
 * adds the detail in brackets when it is non-empty.
 */
package bxm.instance.config;

public class InstanceConfigurationException extends RuntimeException {
    
    private static final long serialVersionUID = 3478972426759141065L;

    public InstanceConfigurationException(){
        this(null, null);
    }

    public InstanceConfigurationException(final String message){
        this(message, null);
    }

    /**
     * e.g. message "no loader" gives "Invalid Bxm Instance configuration. [no loader]"; null or ""
     * adds nothing.
     */
    public InstanceConfigurationException(final String message, final Throwable th){
        super("Invalid Bxm Instance configuration." 
                + 
                (message != null && !("").equals(message)? 
                		(" [" + message + "]"):"") 
                , th);
    }
}
