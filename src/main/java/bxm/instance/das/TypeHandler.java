package bxm.instance.das;

/**
 * Holds only the names of one configured type handler: the java type, the jdbc type and the
 * handler class. Nothing here loads that class or checks that it exists.
 */
public class TypeHandler {
	
	private final String javaType;
	private final String jdbcType;
	private final String handlerClassName;
	
	public TypeHandler(String javaType, String jdbcType, String handlerClassName) {
		super();
		this.javaType = javaType;
		this.jdbcType = jdbcType;
		this.handlerClassName = handlerClassName;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TypeHandler [javaType=");
		builder.append(javaType);
		builder.append(", jdbcType=");
		builder.append(jdbcType);
		builder.append(", handlerClassName=");
		builder.append(handlerClassName);
		builder.append("]");
		return builder.toString();
	}

}
