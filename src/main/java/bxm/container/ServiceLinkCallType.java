/*
 * Names the three service link call modes, each tagged with a one-character code and a display
 * name.
 */
package bxm.container;

public enum ServiceLinkCallType {
	SYNC('S',"Sync"),
	ASYNC_NO_REPLY('A',"Async No Reply"),
	ASYNC_GET_REPLY('a',"Async get Reply"),
	;
	private char code;
	private String name;
	
	private ServiceLinkCallType(char code,String name){
		this.code = code;
		this.name = name;
	}
	
	public char getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Case-sensitive reverse lookup: 'A' is no-reply, 'a' gets a reply, and any other character
	 * throws IllegalArgumentException.
	 */
	public static ServiceLinkCallType valueOf(char callType){
		ServiceLinkCallType result = null;
		switch(callType){
			case 'A':
				result = ServiceLinkCallType.ASYNC_NO_REPLY;
				break;
			case 'S':
				result = ServiceLinkCallType.SYNC;
				break;
			case 'a':
				result = ServiceLinkCallType.ASYNC_GET_REPLY;
				break;
			default:
				//Illegal Argument Exception
				throw new IllegalArgumentException(String.format("Illegal argument : ServiceLinkCallType char value [%c].",callType));
		}
		return result;
	}
	
}
