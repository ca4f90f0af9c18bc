/*
 * Unchecked exception that NilReferent throws when it is used, with or without a message.
 */
package bxm;

public class NilRefException extends RuntimeException {

    private static final long serialVersionUID = 9167923736389488745L;

    public NilRefException() {
    }

    public NilRefException(String message) {
        super(message);
    }

}
