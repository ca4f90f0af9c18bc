package bxm.instance;

/**
 * The constructor of ServiceOperationTimedOutException calls this. Anything thrown from it is
 * logged and ignored.
 */
public interface ServiceOperationTimeoutHandler {
	/**
	 * method 호출이 지정한 시간을 초과하였을 때 발생 
	 * @param serviceName
	 * @param serviceOperationName
	 * @param limit
	 * @param message
	 * @param cause
	 */
	public void handleException(String serviceName, String serviceOperationName, int limit, String message, Throwable cause) ;
}
