package bxm.container;

import java.io.Serializable;

/**
 * One traced place of an exception: a method of an application component, taken from a stack
 * frame.
 */
public class TraceElement implements Serializable {

	private static final long serialVersionUID = -3016312553532476102L;

	private final String className;

	private final String methodName;

	private final String fileName;

	private final int lineNumber;

	public TraceElement(String className, String methodName, String fileName, int lineNumber) {
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	/**
	 * @return class name of the root cause recorded with this element; no element records one, so
	 *         always null
	 */
	public String getRootCauseExceptionClassName() {
		return null;
	}

	/**
	 * In the form of a stack frame, e.g. "a.b.C.run(C.java:12)".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(className).append('.').append(methodName).append('(');
		if (fileName == null) {
			sb.append("Unknown Source");
		} else {
			sb.append(fileName);
			if (lineNumber >= 0) {
				sb.append(':').append(lineNumber);
			}
		}
		sb.append(')');
		return sb.toString();
	}
}
