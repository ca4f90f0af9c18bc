package bxm.instance;

/**
 * 유효하지 않은 커맨드요청에 대해 발생한다.
 * 
 */
public class InvalidCommandException extends NestedCheckedException {

    private static final long serialVersionUID = -6911249757854723884L;

    /**
     * The CommandResponse to report for this command. It is null if the constructor was given
     * null.
     */
    private CommandResponse responseCode;

    /**
     * InvalidCommandException을 생성한다.
     * 
     * @param resCode
     * @param message
     */
    public InvalidCommandException(CommandResponse resCode, String message) {
        // Used when there is no underlying cause; the cause stays null.
        this(resCode, message, null);
    }

    /**
     * InvalidCommandException을 생성한다.
     * 
     * @param resCode
     * @param message
     * @param cause
     */
    public InvalidCommandException(CommandResponse resCode, String message,
            Throwable cause) {
        super(message, cause);
        this.responseCode = resCode;
    }

    /**
     * responseCode를 반환한다.
     * 
     * @return the responseCode
     */
    public CommandResponse getResponseCode() {
        return responseCode;
    }

}
