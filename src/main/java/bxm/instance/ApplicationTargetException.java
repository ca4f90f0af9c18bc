/*
 * Checked exception carrying only a message and an optional cause, both passed straight to
 * NestedCheckedException, and unlike the other exceptions here it supplies no message code or
 * arguments.
 */
package bxm.instance;

public class ApplicationTargetException extends NestedCheckedException {

    private static final long serialVersionUID = -8435547858145489363L;

    /**
     * ApplicationTargetException을 생성한다.
     * 
     * @param message
     */
    public ApplicationTargetException(String message) {
        super(message);
    }

    /**
     * ApplicationTargetException을 생성한다.
     * 
     * @param message
     * @param cause
     */
    public ApplicationTargetException(String message, Throwable cause) {
        super(message, cause);
    }

}
