/*
 * Runs a named service operation against a data context object.
 */
package bxm.service;

public interface ContainerManagedService {
	
	<S,R> S executeServiceOperation(String serviceName, R dataContext) throws Exception;

}
