package bxm.common.util.concurrent;

/**
 * Thrown when a requested resource, such as a free worker or a named task, is not available.
 */
public class ResourceNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 3276409265081235736L;

	public ResourceNotAvailableException(String message) {
		super(message);
	}
}
