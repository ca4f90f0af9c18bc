/*
 * Three-state monitor-inject setting: explicit on, explicit off, or default.
 */
package bxm.instance.config;

public enum DataAccessMonitorInject {
	
	TRUE, FALSE, DEFAULT;

}
