package bxm.request;

/**
 * One request of a batch sent to a remote service: the header, the request item and the type
 * the response item is read as.
 *
 * @param <R> request item type
 * @param <S> response item type
 */
public class RemoteServiceRequest<R, S> {

	private final Object header;

	private final R item;

	private final Class<S> requiredType;

	public RemoteServiceRequest(Object header, R item, Class<S> requiredType) {
		this.header = header;
		this.item = item;
		this.requiredType = requiredType;
	}

	public Object getHeader() {
		return header;
	}

	public R getItem() {
		return item;
	}

	public Class<S> getRequiredType() {
		return requiredType;
	}
}
