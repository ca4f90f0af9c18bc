package bxm.transaction;

import bxm.transaction.interceptor.TransactionalProcessor;

/**
 * 基于配置的事务上下文，在此种情况下不存在有效的事务状态，因此不能明确的提交或者回滚事务，全部的事务控制由容器自动管理
 *
 */
public interface ConfiguredTransactionContext {
	
	<T> T executeWithAttributes(TransactionalProcessor<T> processor) throws Throwable;

}
