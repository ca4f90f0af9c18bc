/*
 * Signals that a named service of a named application could not be found, keeping both names and
 * reporting message code BXME30003 through SystemMessageSupport.
 */
package bxm.instance;

import bxm.common.util.StringUtils;

public class ServiceNotFoundException extends NestedCheckedException implements SystemMessageSupport {

	private static final long serialVersionUID = 877908856785382435L;

	private static final String MESSAGE_CODE = "BXME30003";
	
	private String applicationName;
	
	private String serviceName;
	
	public ServiceNotFoundException(String applicationName, String serviceName) {
		this(applicationName, serviceName, null);
	}
	
	public ServiceNotFoundException(String applicationName, String serviceName, String message) {
		this(applicationName, serviceName, message, null);
	}
	
	/**
	 * The message always begins with fixed text naming both values, and extra text is appended
	 * only when it has text. For example, ("acct","inquiry","retry") gives "requested service
	 * [inquiry] of application [acct] is not defined or deployed. retry".
	 */
	public ServiceNotFoundException(String applicationName, String serviceName, String message, Throwable cause) {
		super("requested service ["+serviceName+"] of application ["+applicationName+"] is not defined or deployed. " 
				+ (StringUtils.hasText(message) ? message : ""), cause);	
		this.applicationName = applicationName;
		this.serviceName = serviceName;
	}
	

	public String getApplicationName() {
		return applicationName;
	}

	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getMessageCode() {
		return MESSAGE_CODE;
	}

	@Override
	public Object[] getResolveArguments() {
		// Only the service name is supplied as a substitution argument; the application name is
		// not included.
		return new Object[] {serviceName};
	}
	
	@Override
	public Object[] getBasicArguments() {
		return new Object[] {serviceName};
	}

	@Override
	public Object[] getDetailArguments() {
		return new Object[] {};
	}

}
