/*
 * ControlParameters plus clearing cached settings for one operation or for all.
 */
package bxm.instance.context.control;

public interface CachedControlParameters extends ControlParameters{
	void clearCache(String applicationName, String serviceName, String operationName);
	void clearCache();
}
