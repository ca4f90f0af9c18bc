package bxm.request;

/** 
 * EndpointResult.
 */
public enum EndpointResult {
	/** RETURN_OK */
	RETURN_OK(0, "0", "SERVICE_OK"),
	/** RETURN_PLATFORM_ERROR */
	RETURN_PLATFORM_ERROR(1, "1", "PLATFORM_ERROR"),
	/** RETURN_SERVICE_ERROR */
	RETURN_SERVICE_ERROR(2, "2", "SERVICE_ERROR"),
	;

	/**
	 * Each constant carries one result as a number, as text and as a name. These match the values
	 * in EndpointDefinitions.
	 */
	private final int code;
	private final String codeString;
	private final String codeName;

	/**
	 * EndpointResult
	 * @param code - code
	 * @param codeString - code string
	 * @param codeName - code name
	 */
	EndpointResult(int code, String codeString, String codeName) {
		this.code = code;
		this.codeString = codeString;
		this.codeName = codeName;
	}

	/**
	 * codeName
	 * @return codeName string
	 */
	public String codeName() {
		return this.codeName;
	}
	/**
	 * codeString
	 * @return codeString
	 */
	public String codeString() {
		return this.codeString;
	}
	/**
	 * code
	 * @return code
	 */
	public int code() {
		return this.code;
	}
}
