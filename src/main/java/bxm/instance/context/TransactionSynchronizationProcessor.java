package bxm.instance.context;

import bxm.instance.lifecycle.InstanceInterceptorDefinition;
import bxm.transaction.support.TransactionSynchronization;

/**
 * Interceptor definition that builds a TransactionSynchronization from its class name with the
 * framework's default class loader.
 */
public class TransactionSynchronizationProcessor extends InstanceInterceptorDefinition<TransactionSynchronization> {

	public TransactionSynchronizationProcessor() {
		super(TransactionSynchronization.class);
	}
}
