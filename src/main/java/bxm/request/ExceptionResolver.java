package bxm.request;

/**
 * ExceptionResolver
 */
public interface ExceptionResolver {
	/**
	 * set exception to message
	 * @param header - context header
	 * @param th - current exception
	 */
	public void resolveExceptionMessages(ContextHeader header, Throwable th);
}
