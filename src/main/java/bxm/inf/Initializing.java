/*
 * Callback invoked on executors once their configuration has been applied.
 */
package bxm.inf;

public interface Initializing {
	void afterPropertiesSet();
}
