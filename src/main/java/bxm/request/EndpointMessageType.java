package bxm.request;

/** 
 * EndpointMessageType.
 */
public enum EndpointMessageType {
	/** EndpointMessageType.XML */
	XML,
	/** EndpointMessageType.FLD */
	FLD,
	/** EndpointMessageType.JSON */
	JSON,
	/** EndpointMessageType.BINARY */
	BINARY,
	/** EndpointMessageType.SERIALIZED_OBJ */
	SERIALIZED_OBJ,
	/** EndpointMessageType.OBJ */
	OBJ,
}
