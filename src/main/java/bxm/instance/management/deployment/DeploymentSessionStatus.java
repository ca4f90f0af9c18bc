package bxm.instance.management.deployment;

/**
 * Status of a deploy session. A session starts VALID and, once INVALIDATED, never becomes VALID
 * again.
 */
public enum DeploymentSessionStatus {

	VALID,

	INVALIDATED

}
