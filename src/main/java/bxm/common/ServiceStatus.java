package bxm.common;

/**
 * Status of a service operation in its trace context.
 */
public enum ServiceStatus {

	STARTED("STARTED"),
	RUNNING("RUNNING"),
	NORMAL_TERMINATED("NORMAL TERMINATED"),
	ERROR_TERMINATED("ERROR TERMINATED"),
	RESTRICTED("RESTRICTED");

	private final String description;

	private ServiceStatus(String description) {
		this.description = description;
	}

	public String description() {
		return description;
	}
}
