package bxm.transaction;

import bxm.transaction.interceptor.TransactionalProcessor;
import bxm.transaction.support.CallbackPreferringPlatformTransactionManager;
import bxm.transaction.support.TransactionCallback;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static factory for two kinds of context. ConfiguredTransactionContext starts a fresh transaction
 * on every executeWithAttributes call and keeps no state. TransactionContext keeps the status of
 * its last execute, so commit, rollback and setRollbackOnly can act on it later.
 */
public abstract class TransactionContextFactory {

	/**
	 * {@link ConfiguredTransactionContext}를 생성한다. <br>
	 * 일반적으로 트랜잭션 처리는 어노테이션 {@link TransactionalOperation}을 사용하기 때문에 보다 세부적인 트랜잭션 처리를 위해
	 * 사용될 수 있다. 또한, 트랜잭션 처리 로직을 코드로 구현할 경우 파라미터로 넘어온 트랜잭션 속성을 이용해 일정 처리 로직을 트랜잭션
	 * 상에서 처리할수 있다.
	 * 
	 * 
	 */
	public static ConfiguredTransactionContext createJdbcTransactionContext(DataSource ds, TransactionAttributes attributes) {

		// jta is false, so ds is handed to a new DataSourceTransactionManager built for this
		// context alone.
		PlatformTransactionManager tm = getTransactionManager(ds, false);

		return createConfiguredTransactionContext(tm, attributes);

	}

	/**
	 * {@link ConfiguredTransactionContext}를 생성한다. <br>
	 * 일반적으로 트랜잭션 처리는 어노테이션 {@link TransactionalOperation}을 사용하기 때문에 보다 세부적인 트랜잭션 처리를 위해
	 * 사용될 수 있다. 또한, 트랜잭션 처리 로직을 코드로 구현할 경우 파라미터로 넘어온 트랜잭션 속성을 이용해 일정 처리 로직을 트랜잭션
	 * 상에서 처리할수 있다.
	 * 
	 * 
	 */
	public static ConfiguredTransactionContext createJtaTransactionContext(TransactionAttributes attributes) {

		// With jta set, the DataSource argument is ignored. The JTA manager is the one cached in
		// TransactionManagerFactory and is shared by every JTA context.
		PlatformTransactionManager tm = getTransactionManager(null, true);

		return createConfiguredTransactionContext(tm, attributes);

	}

	/**
	 * {@link ConfiguredTransactionContext}를 생성한다. <br>
	 * 일반적으로 트랜잭션 처리는 어노테이션 {@link TransactionalOperation}을 사용하기 때문에 보다 세부적인 트랜잭션 처리를 위해
	 * 사용될 수 있다. 또한, 트랜잭션 처리 로직을 코드로 구현할 경우 파라미터로 넘어온 트랜잭션 속성을 이용해 일정 처리 로직을 트랜잭션
	 * 상에서 처리할수 있다.
	 * 
	 * 
	 */
	public static ConfiguredTransactionContext createJmsTransactionContext(ConnectionFactory connectionFactory, TransactionAttributes attributes) {

		// A new JmsTransactionManager is built for each context. A failed initialize surfaces here
		// as TransactionSystemException, before any work runs.
		PlatformTransactionManager tm = getJmsTransactionManager(connectionFactory);

		return createConfiguredTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jdbc 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.
	 * 
	 * 
	 * @param ds
	 *            jdbc 트랜잭션으로 사용할 DataSource
	 * @param propagation
	 *            {@link Propagation}
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJdbcTransactionContext(DataSource ds, Propagation propagation) {

		// Each call builds and initializes its own DataSourceTransactionManager, so contexts made
		// from the same DataSource do not share a manager instance.
		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);

		// Only the arguments given to the method override the defaults. Every other attribute
		// keeps whatever defaultTransactionAttributes() sets.
		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jdbc 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.
	 * 
	 * @param ds
	 *            jdbc 트랜잭션으로 사용할 DataSource
	 * @param propagation
	 *            {@link Propagation}
	 * @param isolation
	 *            {@link Isolation}
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJdbcTransactionContext(DataSource ds, Propagation propagation, Isolation isolation) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setIsolationAttribute(isolation);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jdbc 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.
	 * 
	 * @param ds
	 *            jdbc 트랜잭션으로 사용할 DataSource
	 * @param propagation
	 *            {@link Propagation}
	 * @param isolation
	 *            {@link Isolation}
	 * @param readOnly
	 *            읽기전용 트랜잭션 여부.
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJdbcTransactionContext(DataSource ds, Propagation propagation, Isolation isolation, boolean readOnly) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setIsolationAttribute(isolation);
		attributes.setReadOnlyAttribute(readOnly);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jdbc 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.<br>
	 * 트랜잭션 수행중에는 {@link TransactionTimeoutException}이 발생된다. 이는 {@link NestedRuntimeException}을 상속하고 있기 때문에 언체크드 예외이다.
	 * 
	 * @param ds
	 *            jdbc 트랜잭션으로 사용할 DataSource
	 * @param propagation
	 *            {@link Propagation}
	 * @param isolation
	 *            {@link Isolation}
	 * @param readOnly
	 *            읽기전용 트랜잭션 여부.
	 * @param timeout
	 *            트랜잭션 수행 시간.
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJdbcTransactionContext(DataSource ds, Propagation propagation, Isolation isolation, boolean readOnly, int timeout) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setIsolationAttribute(isolation);
		attributes.setReadOnlyAttribute(readOnly);
		attributes.setTimeoutAttribute(timeout);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jdbc 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.<br>
	 * 트랜잭션 수행중에는 {@link TransactionTimeoutException}이 발생된다. 이는 {@link NestedRuntimeException}을 상속하고 있기 때문에 언체크드 예외이다.
	 * 
	 * @param ds
	 *            jdbc 트랜잭션으로 사용할 DataSource
	 * @param propagation
	 *            {@link Propagation}
	 * @param timeout
	 *            트랜잭션 수행 시간.
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJdbcTransactionContext(DataSource ds, Propagation propagation, int timeout) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setTimeoutAttribute(timeout);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * 트랜잭션 전파 속성값을 {@link Propagation#REQUIRED}로 트랜잭션을 추가한다. <br>
	 * 트랜잭션 전파에 대한 자세한 설명은 레퍼런스 참조.<br>
	 * 트랜잭션 수행중에는 {@link TransactionTimeoutException}이 발생된다. 이는 {@link NestedRuntimeException}을 상속하고 있기 때문에 언체크드 예외이다.
	 * 
	 * @param ds
	 *            jdbc 트랜잭션으로 사용할 DataSource
	 * @param timeout
	 *            트랜잭션 수행 시간.
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJdbcTransactionContext(DataSource ds, int timeout) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setTimeoutAttribute(timeout);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * {@link TransactionManagerFactory#getPlatformJtaTransactionManager()} 메소드로 jta 트랜잭션 매니저를 얻는다.
	 * 또한 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여
	 * 트랜잭션 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.
	 * 
	 * 
	 * @param propagation
	 *            {@link Propagation}
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJtaTransactionContext(Propagation propagation) {

		// The first JTA call anywhere picks the server-specific implementation. Later calls get
		// that same cached manager.
		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJtaTransactionManager();

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나로 설정한다. 또한 해당 리소스(DB 엔진)의 설정값을 따라가도록 하려면 {@link Isolation#DEFAULT}를 적용한다. 혹은 트랜잭션 고립성 수준을 {@link Isolation} 값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다.  <br>	<br>	 
	 * 사용법
	 * <pre>
	 * {@code
	 * 	TransactionContext txContext = TransactionContextFactory.createJtaTransactionContext(Propagation.REQUIRED,Isolation.DEFAULT);
	 * 	
	 * 	txContext.execute(new TransactionalProcessor<Integer>(){
	 * 			public Integer transactionalProcess() throws Throwable {*	implements*	}
	 * 
	 * 			public Integer onException(TransactionStatus transactionStatus, Throwable th) {,*	implements*	}
	 * 	});
	 * </pre>
	 * 
	 * @param propagation 
	 *            {@link Propagation} 참조.
	 * @param isolation
	 *            {@link Isolation} 참조.
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJtaTransactionContext(Propagation propagation, Isolation isolation) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJtaTransactionManager();

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setIsolationAttribute(isolation);

		return createTransactionContext(tm, attributes);
	}
	
	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나로 설정한다.  <br>
	 * 더불어 트랜잭션의 고립 수준을 {@link Isolation} 값 중 하나로 지정한다. 기본적으로 고립수준은 거래가 사용되는 리소스(DB 엔진)에 따라 달라지기 때문에
	 * {@link Isolation#DEFAULT}로 해당 리소스 설정값을 따라가도록 할 수 있다.<br>
	 * <br>
	 * 사용법
	 * <pre>
	 * {@code
	 * 	TransactionContext txContext = TransactionContextFactory.createJtaTransactionContext(Propagation.REQUIRED,Isolation.DEFAULT,true);
	 * 	
	 * 	txContext.execute(new TransactionalProcessor<Integer>(){
	 * 			public Integer transactionalProcess() throws Throwable {*	implements*	}
	 * 
	 * 			public Integer onException(TransactionStatus transactionStatus, Throwable th) {,*	implements*	}
	 * 	});
	 * 
	 * </pre>
	 * @param propagation	{@link Propagation} 참조
	 * @param isolation {@link Isolation} 참조
	 * @param readOnly 읽기전용 트랜잭션 여부.
	 * @return	생성된 {@link TransactionContext}
	 */

	public static TransactionContext createJtaTransactionContext(Propagation propagation, Isolation isolation, boolean readOnly) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJtaTransactionManager();

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setIsolationAttribute(isolation);
		attributes.setReadOnlyAttribute(readOnly);
		
		return createTransactionContext(tm, attributes);
	}
	
	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나로 설정한다.  <br>
	 * 더불어 트랜잭션의 고립 수준을 {@link Isolation} 값 중 하나로 지정한다. 기본적으로 고립수준은 거래가 사용되는 리소스(DB 엔진)에 따라 달라지기 때문에
	 * {@link Isolation#DEFAULT}로 해당 리소스 설정값을 따라가도록 할 수 있다.<br>
	 * 
	 * <br>
	 * 사용법
	 * <pre>
	 * {@code
	 * 	TransactionContext txContext = TransactionContextFactory.createJtaTransactionContext(Propagation.REQUIRED,Isolation.DEFAULT,true,3);
	 * 	
	 * 	txContext.execute(new TransactionalProcessor<Integer>(){
	 * 			public Integer transactionalProcess() throws Throwable {*	implements*	}
	 * 
	 * 			public Integer onException(TransactionStatus transactionStatus, Throwable th) {,*	implements*	}
	 * 	});
	 * 
	 * </pre>
	 * @param propagation	{@link Propagation} 참조
	 * @param isolation {@link Isolation} 참조
	 * @param readOnly 읽기전용 트랜잭션 여부.
	 * @param timeout 트랜잭션 수행 시간(seconds) 단위.
	 * @return	생성된 {@link TransactionContext}
	 */

	public static TransactionContext createJtaTransactionContext(Propagation propagation, Isolation isolation, boolean readOnly, int timeout) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJtaTransactionManager();

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setIsolationAttribute(isolation);
		attributes.setReadOnlyAttribute(readOnly);
		// Timeout is in seconds. TransactionDefinitions.TIMEOUT_DEFAULT (-1) is the marker for the
		// default, not a duration.
		attributes.setTimeoutAttribute(timeout);
		
		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택한다. 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.<br>
	 * 트랜잭션 수행중에 {@link TransactionTimeoutException}이 발생된다. 이는 {@link NestedRuntimeException}을 상속하고 있기 때문에 언체크드 예외이다.
	 * 
	 * @param propagation
	 *            {@link Propagation}
	 * @param timeout
	 *            트랜잭션 수행 시간(Seconds)
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJtaTransactionContext(Propagation propagation, int timeout) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJtaTransactionManager();

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setTimeoutAttribute(timeout);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/> 트랜잭션 전파 속성값을 {@link Propagation#REQUIRED} 로 트랜잭션을 설정한다. <br>
	 * 트랜잭션 수행중에 {@link TransactionTimeoutException}이 발생된다. 이는 {@link NestedRuntimeException}을 상속하고 있기 때문에 언체크드 예외이다.
	 * 
	 * @param timeout
	 *            트랜잭션 수행 시간(Seconds)
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJtaTransactionContext(int timeout) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJtaTransactionManager();

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setTimeoutAttribute(timeout);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jms 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.
	 * 
	 * 
	 * @param cf
	 *            jms 트랜잭션으로 사용할 Connection Factory
	 * @param propagation
	 *            {@link Propagation}
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJmsTransactionContext(ConnectionFactory cf, Propagation propagation) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJmsTransactionManager(cf);

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jms 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation}값 중 하나를 선택하여 트랜잭션
	 * 컨텍스트를 생성한다. 선택하지 않으면 기본값은 {@link Propagation#REQUIRED}이다. <br>
	 * 트랜잭션 전파에 대한 설명은 참조 레퍼런스 참조.<br>
	 * 트랜잭션 수행중에는 {@link TransactionTimeoutException}이 발생된다. 이는 {@link NestedRuntimeException}을 상속하고 있기 때문에 언체크드 예외이다.
	 * 
	 * @param cf
	 *            jms 트랜잭션으로 사용할 Connection Factory
	 * @param propagation
	 *            {@link Propagation}
	 * @param timeout
	 *            트랜잭션 수행 시간(Seconds)
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJmsTransactionContext(ConnectionFactory cf, Propagation propagation, int timeout) {
		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJmsTransactionManager(cf);

		TransactionAttributes attibutes = TransactionAttributes.defaultTransactionAttributes();
		attibutes.setPropagationAttribute(propagation);
		attibutes.setTimeoutAttribute(timeout);

		return createTransactionContext(tm, attibutes);
	}

	/**
	 * {@link TransactionContext}를 생성한다. <br/>
	 * <br/>
	 * jms 트랜잭션 중에서 트랜잭션 전파 속성값을 {@link Propagation#REQUIRED}로 트랜잭션을 설정한다.<br>
	 * 트랜잭션 수행중에는 {@link TransactionTimeoutException}이 발생된다. 이는 {@link NestedRuntimeException}을 상속하고 있기 때문에 언체크드 예외이다.
	 * 
	 * @param cf
	 *            jms 트랜잭션으로 사용할 Connection Factory
	 * @param timeout
	 *            트랜잭션 수행 시간(Seconds)
	 * @return 생성된 {@link TransactionContext}
	 */
	public static TransactionContext createJmsTransactionContext(ConnectionFactory cf, int timeout) {

		PlatformTransactionManager tm = TransactionManagerFactory.getPlatformJmsTransactionManager(cf);

		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setTimeoutAttribute(timeout);

		return createTransactionContext(tm, attributes);
	}

	/**
	 * ds is read only when jta is false, so callers on the JTA path pass null.
	 */
	private static PlatformTransactionManager getTransactionManager(DataSource ds, boolean jta) {

		if (jta) {
			return TransactionManagerFactory.getPlatformJtaTransactionManager();
		} else {

			return TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);
		}

	}

	private static PlatformTransactionManager getJmsTransactionManager(ConnectionFactory connectionFactory) {
		return TransactionManagerFactory.getPlatformJmsTransactionManager(connectionFactory);
	}

	/**
	 * tm and attributes are captured once. Each executeWithAttributes call gets its own local
	 * status, so one context can be reused without calls seeing each other's transactions.
	 */
	private static ConfiguredTransactionContext createConfiguredTransactionContext(final PlatformTransactionManager tm, final TransactionAttributes attributes) {

		return new ConfiguredTransactionContext() {

			@Override
			public <T> T executeWithAttributes(final TransactionalProcessor<T> proc) throws Throwable {

				// A callback-preferring manager runs the processor inside its own execute and
				// decides commit or rollback itself. The rollbackOn check below is not applied by
				// this code in that branch.
				if (tm instanceof CallbackPreferringPlatformTransactionManager) {

					return ((CallbackPreferringPlatformTransactionManager) tm).execute(attributes, new TransactionCallback<T>() {

						@Override
						public T doInTransaction(TransactionStatus status) throws Exception {

							return proc.transactionalProcess();
						}
					});

				} else {

					TransactionStatus status = tm.getTransaction(attributes);
					T result = null;

					try {
						result = proc.transactionalProcess();

					} catch (Throwable th) {

						// Only exceptions that attributes.rollbackOn accepts mark the transaction.
						// For any other exception the original is still rethrown, but the finally
						// block commits the work done so far.
						if (attributes.rollbackOn(th)) {
							status.setRollbackOnly();
						}

						// The original Throwable is rethrown unchanged. This method declares
						// throws Throwable, so checked exceptions reach the caller unwrapped.
						throw th;

					} finally {

						// Completion is skipped if the manager already finished this transaction,
						// so commit or rollback is never issued twice for one status.
						if (status != null && !status.isCompleted()) {

							if (status.isRollbackOnly()) {
								tm.rollback(status);
							} else {
								tm.commit(status);
							}
						}
					}

					// Reached only when the processor returned normally.
					return result;

				}
			}
		};
	}

	/**
	 * Unlike the configured context, this one stores the status of the last transaction begun by
	 * execute in a field. The status methods below refer to that transaction and fail until
	 * execute has begun one.
	 */
	@SuppressWarnings("serial")
	private static TransactionContext createTransactionContext(final PlatformTransactionManager tm, final TransactionAttributes attributes) {

		return new TransactionContext() {

			private TransactionStatus status;
			private Logger logger = LoggerFactory.getLogger(TransactionContext.class);

			@Override
			public void setRollbackOnly() {
				// Before any execute, setRollbackOnly only logs a warning, whereas commit,
				// rollback and getTransactionStatus throw TransactionUsageException.
				if (status == null) {
					logger.warn("TransactionStaus is not created.");
				} else {

					status.setRollbackOnly();
				}

			}

			@Override
			public void commit() throws TransactionException {
				if (status == null) {
					logger.warn("TransactionStaus is not created.");
					throw new TransactionUsageException("TransactionStaus is not created.");
				} else {

					// After an explicit commit or rollback the status is completed, so the finally
					// block in execute leaves it alone.
					tm.commit(status);
				}
			}

			@Override
			public void rollback() throws TransactionException {
				if (status == null) {
					logger.warn("TransactionStaus is not created.");
					throw new TransactionUsageException("TransactionStaus is not created.");
				} else {

					tm.rollback(status);
				}

			}

			@Override
			public <T> T execute(final TransactionalProcessor<T> proc) throws TransactionException {

				// This branch never assigns the status field. After such an execute, the status
				// methods still behave as if no transaction was created.
				if (tm instanceof CallbackPreferringPlatformTransactionManager) {

					// template 방식의 트랜잭션 매니저인 경우
					return ((CallbackPreferringPlatformTransactionManager) tm).execute(attributes, new TransactionCallback<T>() {
						@Override
						public T doInTransaction(TransactionStatus transactionStatus) throws Exception {

							return proc.transactionalProcess();
						}
					});

				} else {

					// 수동 커밋 처리

					status = tm.getTransaction(attributes);

					T result = null;

					try {

						result = proc.transactionalProcess();

					} catch (Throwable th) {

						// onException gets the live status and the original exception. If it
						// returns normally, its value becomes the result, the exception is
						// swallowed, and the transaction commits unless onException or the manager
						// marked it rollback-only.
						try {

							result = proc.onException(status, th);
						} catch (Throwable rth) {

							// 런타임 예외 발생하면 그대로 상위로...
							if (rth instanceof RuntimeException) {

								throw (RuntimeException) rth;

							} else if (rth instanceof Error) {

								throw (Error) rth;

							} else {
								// The wrapped cause is onException's own exception. The
								// processor's original exception is dropped.
								th = rth;
							}

							// 그외의 예외일 경우
							throw new UncheckedTransactionException(th);
						}

					} finally {

						// This runs even after onException handled the failure. Commit versus
						// rollback depends only on the rollback-only flag, not on whether an
						// exception occurred.
						if (status != null && !status.isCompleted()) {

							if (status.isRollbackOnly()) {
								tm.rollback(status);
							} else {
								tm.commit(status);
							}
						}

					}

					return result;
				}

			}

			@Override
			public TransactionStatus getTransactionStatus() throws TransactionException {

				if (status == null) {
					logger.warn("TransactionStaus is not created.");
					throw new TransactionUsageException("TransactionStaus is not created.");
				} else {

					return status;
				}
			}
		};
	}

}
