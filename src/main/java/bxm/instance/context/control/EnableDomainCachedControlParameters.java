/*
 * Cache clearing for one operation, keyed additionally by domain id.
 */
package bxm.instance.context.control;

public interface EnableDomainCachedControlParameters {
	void clearCache(String domainId,String applicationName, String serviceName, String operationName);
}
