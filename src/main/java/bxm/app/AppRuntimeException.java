/*
 * Unchecked application error identified by a message code, with basic and detail arguments and an
 * optional cause. Every constructor funnels into the four-argument form, passing null for whatever
 * is omitted.
 */
package bxm.app;

public class AppRuntimeException extends ResolvedMessageRuntimeException {

    private static final long serialVersionUID = 6559477199762094687L;

    public AppRuntimeException(String messageCode, Object[] args) {
        this(messageCode, args, null, null);
    }

    public AppRuntimeException(String messageCode, Object[] bascArgs, Object[] dtlArgs) {
        this(messageCode, bascArgs, dtlArgs, null);
    }

    public AppRuntimeException(String messageCode, Object[] args, Throwable th) {
        this(messageCode, args, null, th);
    }

    public AppRuntimeException(String messageCode, Object[] bascArgs, Object[] dtlArgs, Throwable th) {
        super(messageCode, bascArgs, dtlArgs, th);
    }

}
