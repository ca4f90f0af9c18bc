package bxm.instance;

import bxm.common.util.StringUtils;

/**
 * Checked exception for an application that is not defined or deployed, carrying a message code
 * and appName arguments.
 */
public class ApplicationNotFoundException extends NestedCheckedException implements SystemMessageSupport {
    
    private static final long serialVersionUID = 7917950070077143646L;
    
    private static final String MESSAGE_CODE = "BXME30002";

    private String appName;

    /**
     * ApplicationNotFoundException 를 생성한다.
     * 
     * @param appName 실행된 요청의 목적 Application Name
     */
    public ApplicationNotFoundException(String appName) {
        this(appName, null);
    }

    /**
     * ApplicationNotFoundException 를 생성한다.
     * 
     * @param appName 실행된 요청의 목적 Application Name
     * @param msg
     */
    public ApplicationNotFoundException(String appName, String msg) {
        this(appName, msg, null);
    }

    /**
     * ApplicationNotFoundException 를 생성한다.
     * 
     * @param appName 실행된 요청의 목적 Application Name
     * @param msg
     * @param th
     */
    public ApplicationNotFoundException(String appName, String msg, Throwable th) {
        // msg is appended only when it has text. For example, appName "app1" with msg null gives
        // "requested application [app1] is not defined or deployed. " with a trailing space.
        super("requested application [" + appName + "] is not defined or deployed. "
                + (StringUtils.hasText(msg) ? msg : ""), th);
        this.appName = appName;
    }

    /**
     * appName을 반환한다.
     * 
     * @return appName
     */
    public String getApplicatioName() {
        return this.appName;
    }

    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    public Object[] getResolveArguments() {
        return new Object[] { this.appName };
    }

    public Object[] getBasicArguments() {
        return new Object[] { this.appName };
    }

    /**
     * This exception supplies no detail arguments.
     */
    public Object[] getDetailArguments() {
        return new Object[0];
    }

}
