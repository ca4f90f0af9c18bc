/*
 * Unchecked exception for an unexpected failure while running a service, keyed by application,
 * service and operation names. Every constructor funnels into the last one, which builds the
 * message and stores the three names. The SystemMessageSupport methods then expose message code
 * BXME30011, a slash-joined service key as both the resolve and the detail argument, and no basic
 * arguments.
 */
package bxm.instance;

import bxm.common.util.StringUtils;

/**
 * 서비스를 실행하는 도중 예기치 않은 상황에서 발생한 에러이다.
 */
public class ServiceExecutionException extends NestedRuntimeException implements SystemMessageSupport {

    /**
     * default serialVersionUID
     */
    private static final long serialVersionUID = -8554639203023035509L;

    private static final String MESSAGE_CODE = "BXME30011";

    private String applicationName;
    
    private String serviceName;
    
    private String operationName;
 
    /**
     * ServiceExecutionException을 생성한다.
     * @param applicationName
     * @param serviceName
     * @param operationName
     */
    public ServiceExecutionException(String applicationName, String serviceName, String operationName) {
        this(applicationName, serviceName, operationName, null);
    }
 
    /**
     * ServiceExecutionException을 생성한다. 
     * @param applicationName
     * @param serviceName
     * @param operationName
     * @param message
     */
    public ServiceExecutionException(String applicationName, String serviceName, String operationName, String message) {
        this(applicationName, serviceName, operationName, message, null);
    }

    /**
     * ServiceExecutionException을 생성한다. 
     * @param applicationName
     * @param serviceName
     * @param operationName
     * @param message
     * @param cause
     */
    public ServiceExecutionException(String applicationName, String serviceName, String operationName, String message, Throwable cause) {
        // Names are concatenated as they are: app "A", service "S", operation "O" and message
        // "timeout" give "requested service [A/S/O] is failed to execute. timeout", and a null
        // name prints as null inside the brackets.
        super("requested service [" 
                + applicationName + "/" + serviceName + "/" + operationName + "] " 
                + "is failed to execute. " + (StringUtils.hasText(message) ? message : ""), cause);
        this.applicationName = applicationName;
        this.serviceName = serviceName;
        this.operationName = operationName;
    }
    
    public String getApplicationName() {
        return this.applicationName;
    }
    
    public String getServiceName() {
        return this.serviceName;
    }
    
    public String getOperationName() {
        return this.operationName;
    }

    /* (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getMessageCode()
     */
    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    /* (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getResolveArguments()
     */
    public Object[] getResolveArguments() {
        StringBuilder serviceKey = new StringBuilder();
        // Unlike the message, the key skips any name that fails StringUtils.hasLength. If
        // applicationName fails it while "S" and "O" pass, the key becomes "/S/O" and keeps the
        // leading slash.
        if ( StringUtils.hasLength(this.applicationName)) {
            serviceKey.append(this.applicationName);
        }
        if ( StringUtils.hasLength(this.serviceName))
            serviceKey.append("/").append(this.serviceName);
        if ( StringUtils.hasLength(this.operationName))
            serviceKey.append("/").append(this.operationName);
        // The array holds the StringBuilder itself rather than a String, and its toString yields
        // the key.
        return new Object[] { serviceKey };
    }

    /* (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getBasicArguments()
     */
    public Object[] getBasicArguments() {
        // Returns a fresh empty array, so no names are passed as basic arguments.
        return new Object[0];
    }

    /* (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getDetailArguments()
     */
    public Object[] getDetailArguments() {
        // Builds the same key as getResolveArguments, step for step.
        StringBuilder serviceKey = new StringBuilder();
        if ( StringUtils.hasLength(this.applicationName)) {
            serviceKey.append(this.applicationName);
        }
        if ( StringUtils.hasLength(this.serviceName))
            serviceKey.append("/").append(this.serviceName);
        if ( StringUtils.hasLength(this.operationName))
            serviceKey.append("/").append(this.operationName);
        return new Object[] { serviceKey };
    }
    
}
