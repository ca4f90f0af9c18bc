package bxm.instance.das;

/**
 * Holds a connection logger class. There is no setter, so the class is fixed at construction.
 */
public class ConnectionLoggerDef {
	
	/**
	 * Logger class.
	 */
	private Class<?> loggerClass;

	/**
	 * 
	 * @param loggerClass logger class
	 */
	public ConnectionLoggerDef(Class<?> loggerClass) {
		super();
		this.loggerClass = loggerClass;
	}
	
	/**
	 * 
	 * @return logger class
	 */
	public Class<?> getLoggerClass() {
		return loggerClass;
	}

}
