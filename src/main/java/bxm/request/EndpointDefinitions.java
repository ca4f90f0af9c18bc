/*
 * Groups of outcome constants matched by name across three interfaces: OK is 0, "0" and
 * SERVICE_OK; platform error is 1, "1" and PLATFORM_ERROR; service error is 2, "2" and
 * SERVICE_ERROR. These values mirror the EndpointResult enum.
 */
package bxm.request;

/** 
 * EndpointDefinitions.
 */
public interface EndpointDefinitions {
	/** 
	 * RETURN_CODE.
	 */
	public interface RETURN_CODE {
		public static final int RETURN_OK				= 0;
		public static final int RETURN_PLATFORM_ERROR	= 1;
		public static final int RETURN_SERVICE_ERROR	= 2;

	}
	/** 
	 * RETURN_CODE_STRING.
	 */
	public interface RETURN_CODE_STRING {
		public static final String RETURN_OK			= "0";
		public static final String RETURN_PLATFORM_ERROR= "1";
		public static final String RETURN_SERVICE_ERROR	= "2";
	}
	/** 
	 * RETURN_MESSAGE.
	 */
	public interface RETURN_MESSAGE {
		public static final String RETURN_OK			= "SERVICE_OK";
		public static final String RETURN_PLATFORM_ERROR= "PLATFORM_ERROR";
		public static final String RETURN_SERVICE_ERROR	= "SERVICE_ERROR";
	}
}
