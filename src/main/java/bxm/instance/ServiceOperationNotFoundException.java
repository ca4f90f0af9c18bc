/*
 * Signals that an operation of a service could not be found, keeping the service and operation
 * names and reporting message code BXME30004 with both names as arguments.
 */
package bxm.instance;

import bxm.common.util.StringUtils;

public class ServiceOperationNotFoundException extends NestedCheckedException implements SystemMessageSupport {

	private static final long serialVersionUID = -8212258918428978928L;

	private static final String MESSAGE_CODE = "BXME30004";

	private String serviceName;
	
	private String serviceOperationName;

	public ServiceOperationNotFoundException(String serviceName, String serviceOperationName) {
		this(serviceName, serviceOperationName, null);
	}
	
	public ServiceOperationNotFoundException(String serviceName, String serviceOperationName, String message) {
		this(serviceName, serviceOperationName, message, null);
	}
	
	/**
	 * No space follows "created.", so extra text is joined directly: ("Svc","op","see log") yields
	 * "...is not defined or created.see log". A null or blank extra text adds nothing.
	 */
	public ServiceOperationNotFoundException(String serviceName, String serviceOperationName, String message, Throwable cause) {
		super(
				"requested service ["+serviceName+"] operation ["+serviceOperationName+"] is not defined or created." 
				+ (StringUtils.hasText(message) ? message : ""), 
				cause
				);
		this.serviceName = serviceName;
		this.serviceOperationName = serviceOperationName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceOperationName() {
		return serviceOperationName;
	}

	@Override
	public String getMessageCode() {
		return MESSAGE_CODE;
	}

	@Override
	public Object[] getResolveArguments() {
		// Arguments are ordered service name, then operation name, and message templates must use
		// that order.
		return new Object[] {serviceName, serviceOperationName};
	}
	
	@Override
	public Object[] getBasicArguments() {
		return new Object[] {serviceName, serviceOperationName};
	}

	@Override
	public Object[] getDetailArguments() {
		return new Object[] {};
	}

	
	
}
