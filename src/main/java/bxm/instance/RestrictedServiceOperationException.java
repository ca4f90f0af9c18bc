package bxm.instance;

import bxm.common.ServiceStatus;
import bxm.common.util.StringUtils;

/**
 * 제한된 ServiceOperation에 대한 접근시 발생한다. Status 정보를
 * 포함하여 반환한다.
 * 
 */
public class RestrictedServiceOperationException extends NestedCheckedException implements
        SystemMessageSupport {

    /**
     * default serialVersionUID
     */
    private static final long serialVersionUID = 3459186509277119243L;

    /**
     * Message code reported through SystemMessageSupport.
     */
    private static final String MESSAGE_CODE = "BXME30005";

    private String serviceName;

    private String serviceOperationName;

    private ServiceStatus status;
    
    private String statusDescription;

    /**
     * RestrictedServiceOperationException 를 생성한다.
     * 
     * @param serviceName 실행된 요청의 목적 Service Name
     * @param serviceOperationName 실행된 요청의 ServiceOperation Name
     */
    public RestrictedServiceOperationException(String serviceName, String serviceOperationName) {
        // The status and description default to null, so the message ends with " .".
        this(serviceName, serviceOperationName, null);
    }

    /**
     * RestrictedServiceOperationException 를 생성한다.
     * 
     * @param serviceName 실행된 요청의 목적 Service Name
     * @param serviceOperationName 실행된 요청의 ServiceOperation Name
     * @param status 서비스 접근이 제한된 ServiceStatus
     */
    public RestrictedServiceOperationException(String serviceName, String serviceOperationName,
            ServiceStatus status) {
        this(serviceName, serviceOperationName, status, null);
    }

    /**
     * RestrictedServiceOperationException 를 생성한다.
     * 
     * @param serviceName 실행된 요청의 목적 Service Name
     * @param serviceOperationName 실행된 요청의 ServiceOperation Name
     * @param status 서비스 접근이 제한된 ServiceStatus
     * @param th
     */
    public RestrictedServiceOperationException(String serviceName, String serviceOperationName,
            ServiceStatus status, Throwable th) {
        // No status description is given here.
        this(serviceName, serviceOperationName, status, null, th);
    }

    /**
     * RestrictedServiceOperationException 를 생성한다.
     * 
     * @param serviceName 실행된 요청의 목적 Service Name
     * @param serviceOperationName 실행된 요청의 ServiceOperation Name
     * @param status 서비스 접근이 제한된 ServiceStatus
     * @param statusDescription 현재 상태에 대한 설명문
     * @param th
     */
    public RestrictedServiceOperationException(String serviceName, String serviceOperationName,
            ServiceStatus status,
            String statusDescription, Throwable th) {
        // Message tail examples. Status "STOP" with description "maint" gives " for [STOP maint]."
        // and without a description gives " for [STOP ].". With no usable status, "maint" gives "
        // maint." and no description gives " .".
        super("requested ServiceOperation ["
                + serviceOperationName + "] "
                + "of Service " + "[" + serviceName + "] "
                + "is restricted by administrator"
                + ((status != null && StringUtils.hasText(status.description()))
                        ? " for [" + status.description()
                                + (StringUtils.hasText(statusDescription)
                                        ? " " + statusDescription : " ") + "]."
                        : ((StringUtils.hasText(statusDescription) ? " " + statusDescription : " ") + ".")));

        this.status = status;
        this.statusDescription = statusDescription;
        this.serviceName = serviceName;
        this.serviceOperationName = serviceOperationName;
    }

    /**
     * 실행된 요청의 목적 Service Name 을 반환한다.
     * 
     * @return 실행된 요청의 목적 Service Name
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * 실행된 요청의 목적 ServiceOperation Name 을 반환한다.
     * 
     * @return 실행된 요청의 목적 ServiceOperation Name
     */
    public String getServiceOperationName() {
        return this.serviceOperationName;
    }

    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    public Object[] getResolveArguments() {
        // The third argument joins the status description and the extra text. For example, "STOP"
        // and "maint" give "STOP maint", "STOP" alone gives "STOP ", "maint" alone gives "maint",
        // and neither gives "".
        return new Object[] {
                this.serviceName,
                this.serviceOperationName,
                ((status != null && StringUtils.hasText(status.description()))
                        ? (status.description()
                                + (StringUtils.hasText(statusDescription)
                                        ? " " + statusDescription : " "))
                        : (StringUtils.hasText(statusDescription) ? statusDescription : ""))
        };
    }

    /**
     * Only the combined status text, without the service or operation names.
     */
    public Object[] getBasicArguments() {
        return new Object[] {
                ((status != null && StringUtils.hasText(status.description()))
                        ? (status.description()
                                + (StringUtils.hasText(statusDescription)
                                        ? " " + statusDescription : " "))
                        : (StringUtils.hasText(statusDescription) ? statusDescription : ""))
        };
    }

    /**
     * Same three values as getResolveArguments.
     */
    public Object[] getDetailArguments() {
        return new Object[] {
                this.serviceName,
                this.serviceOperationName,
                ((status != null && StringUtils.hasText(status.description()))
                        ? (status.description()
                                + (StringUtils.hasText(statusDescription)
                                        ? " " + statusDescription : " "))
                        : (StringUtils.hasText(statusDescription) ? statusDescription : ""))
        };
    }

}
