/*
 * Holds a connection wrapper class name as a mutable string. The name is stored and returned
 * exactly as given; nothing here loads or checks it.
 */
package bxm.instance.das;

public class ConnectionWrapper {
	
	private String connectionWrapperClassName;
	
	public ConnectionWrapper(String connectionWrapperClassName) {
		super();
		this.connectionWrapperClassName = connectionWrapperClassName;
	}

	public String getConnectionWrapperClassName() {
		return connectionWrapperClassName;
	}

	public void setConnectionWrapperClassName(String connectionWrapperClassName) {
		this.connectionWrapperClassName = connectionWrapperClassName;
	}

}
