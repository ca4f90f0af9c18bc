package bxm.request;

import javax.sql.DataSource;

/** 
 * RequestTrace.
 */
public interface RequestTrace {
	/** input purpose */
	public static final String INPUT_PURPOSE	= "INPUT"; 
	/** output purpose */
	public static final String OUTPUT_PURPOSE	= "OUTPUT"; 

	/** message type */
	public enum MessageType {
		/**
		 * ResolvedRequest defaults to CHAR. DefaultXmlRequestResolver tags its requests CHAR
		 * rather than XML, and FixedLengthDataRequestResolver tags them FLD. This enum is separate
		 * from EndpointMessageType, which has no CHAR or BIN.
		 */
		CHAR, FLD, BIN, SERIALIZED_OBJ, XML, JSON, OBJ
	}

	/**
	 * @param dataSource - data source
	 * @param preResolved - pre resolved request message.
	 * @param mbuffer - request message buffer
	 * @return the traced result
	 */
	boolean traceRequestMessage(
			DataSource dataSource, ResolvedRequest preResolved,
			byte[] mbuffer);
	/**
	 * @param dataSource - data source
	 * @param preRequest - pre resolved request message.
	 * @param postResolved - post resolved response message
	 * @param mbuffer - response message buffer
	 * @return the traced result
	 */
	boolean traceResponseMessage(DataSource dataSource,
			ResolvedRequest preRequest, ResolvedResponse postResolved, byte[] mbuffer);

	/**
	 * @param dataSource - data source
	 * @param preResolved - pre resolved request message.
	 * @param mbuffer - request message buffer
	 * @return the traced result
	 */
	boolean traceLargeRequestMessage(
			DataSource dataSource, ResolvedRequest preResolved,
			byte[] mbuffer);
	/**
	 * @param dataSource - data source
	 * @param preRequest - pre resolved request message.
	 * @param postResolved - post resolved response message
	 * @param mbuffer - response message buffer
	 * @return the traced result
	 */
	boolean traceLargeResponseMessage(DataSource dataSource,
			ResolvedRequest preRequest, ResolvedResponse postResolved, byte[] mbuffer);
}
