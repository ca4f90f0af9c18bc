package bxm.request;

/** 
 * FixedLengthResponseData.
 */
public class FixedLengthResponseData {
	/**
	 * responseData
	 */
	private final Object responseData;
	/**
	 * responseMessage
	 */
	private final byte[] responseMessage;

	/**
	 * request message, response message, 
	 * @param responseData - response data
	 * @param responseMessage - response message
	 */
	public FixedLengthResponseData(Object responseData, byte[] responseMessage) {
		// The array is stored without copying, so the caller and this object share it.
		this.responseData = responseData;
		this.responseMessage = responseMessage;
	}

	/**
	 * @return the responseData
	 */
	public Object getResponseData() {
		return responseData;
	}

	/**
	 * @return the responseMessage
	 */
	public byte[] getResponseMessage() {
		// Returns the stored array itself; changes made by the caller are visible here.
		return responseMessage;
	}
}
