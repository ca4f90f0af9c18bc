/*
 * Unchecked exception for a failed application configuration, whose message always starts with a
 * fixed prefix.
 */
package bxm.app.config;

/**
 * @see bxm.app.config.ApplicationConfigurable
 * 
 *
 */
public class ApplicationConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 303953743367498184L;

    /**
     * Constructor.
     */
    public ApplicationConfigurationException() {
        // Carries no message and no cause.
        this(null, null);
    }
    
    /**
     * Constructor.
     * 
     * @param message
     *            message.
     */
    public ApplicationConfigurationException(String message) {
        this(message, null);
    }
    
    /**
     * Constructor.
     * 
     * @param message
     *            message.
     * @param th
     *            nested exception object.
     */
    public ApplicationConfigurationException(String message, Throwable th) {
        // A message "bad type" becomes "Invalid Bxm Application configuration.[bad type]", while a
        // null or empty message leaves only the prefix.
        super("Invalid Bxm Application configuration." + (((message != null) && !"".equals(message)) ? ("[" + message + "]") : ""), th);
    }
}
