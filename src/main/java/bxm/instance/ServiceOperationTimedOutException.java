/*
 * Runtime exception for a service operation that exceeds its time limit, reporting code BXME30006
 * with the service, the operation and the limit as arguments. An optional hook is named by a
 * system property and loaded once, when the class initializes. The constructor invokes that hook
 * each time an instance is created, so building the exception also notifies it.
 */
package bxm.instance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceOperationTimedOutException extends NestedRuntimeException implements SystemMessageSupport {

	private Logger logger = LoggerFactory.getLogger(ServiceOperationTimedOutException.class);
	
	private static final long serialVersionUID = 7970308487361180474L;

	private static final String MESSAGE_CODE = "BXME30006";

	private static final String TIMEOUT_HANDLER_CLASS_NAME = "bxm.service.operation.timeout.handler";
	
	private String serviceName;
	
	private String serviceOperationName;
	
	private int limit;
	
	/**
	 * Stays null when the property is unset or empty, or when loading, instantiating or casting
	 * the named class fails; in that case the failure is printed to standard error and no hook
	 * runs.
	 */
	private static ServiceOperationTimeoutHandler timeoutHandler = null;
	static {
		String handlerClassName = System.getProperty(TIMEOUT_HANDLER_CLASS_NAME);
		try {
			if (handlerClassName != null && handlerClassName.length() > 0) {
				// The class is resolved through the context class loader of the thread that first
				// initializes this class, and it needs a public no-argument constructor.
				timeoutHandler = (ServiceOperationTimeoutHandler) Thread.currentThread().getContextClassLoader().loadClass(handlerClassName).newInstance();
			}
		}catch(Exception e) {
			e.printStackTrace();
			System.err.println("timeoutHandler initialization is failed");
		}
	}

	public ServiceOperationTimedOutException(String serviceName, String serviceOperationName, int limit) {
		this(serviceName, serviceOperationName, limit, null);
	}
	
	public ServiceOperationTimedOutException(String serviceName, String serviceOperationName, int limit, String message) {
		this(serviceName, serviceOperationName, limit, message, null);
		this.limit = limit;
	}
	
	public ServiceOperationTimedOutException(String serviceName, String serviceOperationName, int limit, String message, Throwable cause) {
		super(message, cause);
		this.serviceName = serviceName;
		this.serviceOperationName = serviceOperationName;
		this.limit = limit;
		// Any Throwable from the hook is logged as a warning and swallowed, so construction always
		// completes.
		try {
		if(timeoutHandler != null) {
			timeoutHandler.handleException(serviceName, serviceOperationName, limit, message, cause);
		}
		} catch (Throwable th)	{
			logger.warn("timeoutHandler.handleException method throw Exception. Ignore exception now. Will fix it to throw exception.", th);
		}
	}

	@Override
	public String getMessageCode() {
		return MESSAGE_CODE;
	}

	@Override
	public Object[] getResolveArguments() {
		return new Object[] {serviceName, serviceOperationName, limit};
	}

	@Override
	public Object[] getBasicArguments() {
		return new Object[] {serviceName, serviceOperationName, limit};
	}

	@Override
	public Object[] getDetailArguments() {
		return new Object[] {};
	}
}
