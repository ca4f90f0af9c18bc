/*
 * Implements the service call as a no-op that always returns null.
 */
package bxm.service;

public class ContainerManagedServiceAdapter implements ContainerManagedService {

	@Override
	public <S, R> S executeServiceOperation(String serviceName, R dataContext) throws Exception {
		return null;
	}

}
