package bxm.transaction.interceptor;

import bxm.transaction.TransactionStatus;

/**
 * <pre>
 * 트랜잭션 컨텍스트에서 실행할 처리.
 * transactionalProcess 가 예외를 던지면 TransactionContext.execute 는 onException 을 호출하고,
 * onException 이 정상 반환하면 그 값이 결과가 된다.
 * </pre>
 */
public interface TransactionalProcessor<T> {

	/**
	 * Declares Exception, not Throwable: the contexts also run it inside a TransactionCallback.
	 */
	T transactionalProcess() throws Exception;

	T onException(TransactionStatus status, Throwable th) throws Throwable;
}
