/*
 * Writes an info log line tagged through the log4j MDC with a tag type code and a tag name, and
 * only when the application context reports an online context.
 */
package bxm.request.support;

import bxm.container.LApplicationContext;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceLogTagHelper {
	
	public static final String MDC_TAG_TYPE = "TAGTYPE";
	public static final String MDC_TAG = "TAG";
	
	public static final String TAG_TYPE_SERVICE_START = "SVCST";
	public static final String TAG_TYPE_SERVICE_END = "SVCED";
	public static final String TAG_TYPE_SERVICE_INPUT = "SVCIN";
	public static final String TAG_TYPE_SERVICE_OUTPUT = "SVCOT";
	public static final String TAG_TYPE_CALL_BEAN = "CALBN";
	public static final String TAG_TYPE_CALL_DBIO = "CALDB";
	public static final String TAG_TYPE_CALL_SERVICE = "CALSC";
	public static final String TAG_TYPE_CALL_INTERFACE = "CALIF";
	
	public static final Logger logger = LoggerFactory.getLogger(ServiceLogTagHelper.class);
	
	public static void logTag(String tagTypeCode, String tagName, String logData){
		if(LApplicationContext.isOnlineContext()){
			// The MDC values are set before logging so the layout can read them for this line.
			// They are then reset to empty strings rather than removed, which leaves the keys in
			// place for later lines on the thread.
			MDC.put(MDC_TAG_TYPE,tagTypeCode);
			MDC.put(MDC_TAG, tagName);
			logger.info(logData);
			MDC.put(MDC_TAG_TYPE, "");
			MDC.put(MDC_TAG, "");
		}
	}
}
