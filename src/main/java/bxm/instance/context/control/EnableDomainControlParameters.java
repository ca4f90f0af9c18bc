/*
 * Loads control settings like ControlParameters, but with a domain id ahead of the three names.
 */
package bxm.instance.context.control;

import javax.sql.DataSource;

public interface EnableDomainControlParameters {
	void loadControlParameters(DataSource datasource, String domainId, String applicationName, String serviceName, String operationName);
}
