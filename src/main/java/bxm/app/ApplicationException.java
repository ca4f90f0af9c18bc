/*
 * Checked application error carrying a message code, either basic and detail arguments or a ready
 * basic message, and an optional cause. The constructor taking arguments and a Throwable delegates
 * with null detail arguments, and the constructor taking only a message passes a null cause.
 */
package bxm.app;

public class ApplicationException extends ResolvedMessageException {

    private static final long serialVersionUID = -9134115096309736892L;

    public ApplicationException(String messageCode, Object[] args) {
        super(messageCode, args);
    }

    public ApplicationException(String messageCode, Object[] bascArgs, Object[] dtlArgs) {
        super(messageCode, bascArgs, dtlArgs);
    }

    public ApplicationException(String messageCode, Object[] args, Throwable th) {
        this(messageCode, args, null, th);
    }

    public ApplicationException(String messageCode, Object[] bascArgs, Object[] dtlArgs, Throwable th) {
        super(messageCode, bascArgs, dtlArgs, th);
    }

    public ApplicationException(String messageCode, String bascMessage) {
        super(messageCode, bascMessage, null);
    }

    public ApplicationException(String messageCode, String bascMessage, Throwable th) {
        super(messageCode, bascMessage, th);
    }

}
