package bxm.common.util.concurrent;

/**
 * Thrown when a resource could not be had, or a result did not arrive, within the given time.
 */
public class ResourceTimedOutException extends RuntimeException {

	private static final long serialVersionUID = -1853427040157745013L;

	public ResourceTimedOutException(String message) {
		super(message);
	}
}
