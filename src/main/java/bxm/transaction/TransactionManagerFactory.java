package bxm.transaction;

import bxm.common.util.ClassUtils;
import bxm.transaction.jdbc.DataSourceTransactionManager;
import bxm.transaction.jms.connection.JmsTransactionManager;
import bxm.transaction.jta.JeusJtaTransactionManager;
import bxm.transaction.jta.JtaTransactionManager;
import bxm.transaction.jta.OC4JJtaTransactionManager;
import bxm.transaction.jta.WebLogicJtaTransactionManager;
import bxm.transaction.jta.WebSphereJtaTransactionManager;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

/**
 * <pre>
 * 프레임워크 트랜잭션 매니저를 생성하는 유틸성 클래스
 * 일반적인 경우에는 ioc 컨테이너를 사용하여 정의하여 사용한다.
 * </pre>
 */
public abstract class TransactionManagerFactory {

	/**
	 * Presence flags are computed once, when this class loads, using this class's loader. A server
	 * library made visible later is not detected.
	 */
	private static final boolean weblogicPresent = ClassUtils.isPresent("weblogic.transaction.UserTransaction",
			TransactionManagerFactory.class.getClassLoader());

	private static final boolean jeusPresent = ClassUtils.isPresent("jeus.transaction.UserTransactionImpl",
			TransactionManagerFactory.class.getClassLoader());

	private static final boolean webshpherePresent = ClassUtils.isPresent("com.ibm.wsspi.uow.UOWManager",
			TransactionManagerFactory.class.getClassLoader());

	private static final boolean oc4jPresent = ClassUtils.isPresent("oracle.j2ee.transaction.OC4JTransactionManager",
			TransactionManagerFactory.class.getClassLoader());

	/**
	 * Holds the JTA manager once initialized; only getPlatformJtaTransactionManager writes it.
	 */
	private static JtaTransactionManager jtaTm;

	/**
	 * DataSource는 제외. <br>
	 * 로컬트랜잭션이 아닌 빈-관리 트랜잭션(BMT)을 위한 기본적 트랜잭션 매니저를 생성하는 메소드<br>
	 * 빈-관리 트랜잭션을 위한 트랜잭션 매니저를 제공한다는 점에서 flat한 구조의 트랜잭션 구성에 적합.<br>
	 * 로컬 트랜잭션에 적합한 트랜잭션 매니저를 생성하기 위해서는
	 * {@link #getPlatformDatasourceTransactionManager(DataSource)}를 사용한다.
	 * 
	 * 각 트랜잭션 매니저는 파라미터 DataSource로부터 커넥션을 받아와서 트랜잭션을 관리 하게 된다. 예) 트랜잭션
	 * 동기화가 이루어지는 application 서버 환경에서 아래와 같이 bean 관리 트랜잭션을 지원하는 어노테이션을 기반으로 트랜잭션을 제어하는
	 * 경우 동일한 connection이라도 독립적으로 connection을 받아서 database에 접속하게 된다. connection 재활용이
	 * 목적인 datasource 라면 application 서버 환경에서는 동작상 문제가 발생하게 될 수 있다. <code>
	 * <br>	@TransactionalOperation(propagation = RequiredPropagation.TRANSACTION_JTA)<br>
	 * 	public void transact1()<br>	{<br> 		dataSource.getConnection();// 1번 커넥션 privated 
	 * 
	 * <br>	}<br><br>	@TransactionalOperation(propagation = TransactionPropagation.TRANSACTION_JTA)<br>	public void transact2()<br>	{<br>
	 * 		dataSource.getConnection(); // 1번 커넥션 privated
	 * 
	 * <br>	}</code><br>
	 * 
	 * @return the platform transaction manager
	 * @throws TransactionSystemException
	 *             트랜잭션 매니저 생성 중 문제가 발생할 경우 발생되는 예외
	 */
	public static PlatformTransactionManager getPlatformDatasourceTransactionManager() throws TransactionSystemException {

		// This overload does not call initialize() and is given no DataSource, unlike the
		// DataSource overload, which fails fast.
		return new DataSourceTransactionManager();
	}

	/**
	 * 로컬트랜잭션이 아닌 빈-관리 트랜잭션(BMT)을 위한 기본적 트랜잭션 매니저를 생성하는 메소드<br>
	 * 빈-관리 트랜잭션을 위한 트랜잭션 매니저를 제공한다는 점에서 flat한 구조의 트랜잭션 구성에 적합.<br>
	 * 로컬 트랜잭션에 적합한 트랜잭션 매니저를 생성하기 위해서는
	 * {@link #getPlatformDatasourceTransactionManager(DataSource)}를 사용한다. <br>
	 * 각 트랜잭션 매니저는 파라미터 DataSource로부터 커넥션을 받아와서 트랜잭션을 관리 하게 된다. 예) 트랜잭션
	 * 동기화가 이루어지는 application 서버 환경에서 아래와 같이 bean 관리 트랜잭션을 지원하는 어노테이션을 기반으로 트랜잭션을 제어하는
	 * 경우 동일한 connection이라도 독립적으로 connection을 받아서 database에 접속하게 된다. connection 재활용이
	 * 목적인 datasource 라면 application 서버 환경에서는 동작상 문제가 발생하게 될 수 있다. <code>
	 * <br>	@TransactionalOperation(propagation = RequiredPropagation.TRANSACTION_JTA)<br>
	 * 	public void transact1()<br>	{<br>
	 *  		dataSource.getConnection();// 1번 커넥션 privated
	 * 
	 * <br>	}<br><br>	@TransactionalOperation(propagation = TransactionPropagation.TRANSACTION_JTA)<br>	public void transact2()<br>	{<br>
	 * 		dataSource.getConnection(); // 1번 커넥션 privated
	 * 
	 * <br>	}</code><br>
	 * 
	 * @param ds
	 *            트랜잭션매니저 생성시 활용된 DataSource 인스턴스
	 * 
	 * @return the platform transaction manager
	 * @throws TransactionSystemException
	 *             트랜잭션 매니저 생성 중 문제가 발생할 경우 발생되는 예외
	 */
	public static PlatformTransactionManager getPlatformDatasourceTransactionManager(DataSource ds) throws TransactionSystemException {

		// A new manager per call; nothing is cached, unlike the JTA manager.
		DataSourceTransactionManager tm = new DataSourceTransactionManager(ds);

		// initialize() returning false becomes TransactionSystemException, so this method never
		// hands out a manager that failed to initialize.
		if (tm.initialize()) {
			return tm;
		} else {

			throw new TransactionSystemException("PlatformJdbcTransactionManager [" + DataSourceTransactionManager.class.getName()
					+ "] preparation is failed.");

		}

	}

	/**
	 * jta 트랜잭션을 지원하는 트랜잭션 매니저를 생성하는 메소드. <br>
	 * {@link #getPlatformDatasourceTransactionManager()}메소드와 마찬가지로
	 * 개별적으로 트랜잭션 매니저를 생성하기 때문에 flat한 구조의 트랜잭션 구성에 적합.<br>
	 * DataSource를 활용하기 위해서는
	 * {@link TransactionManagerFactory#getPlatformDatasourceTransactionManager(DataSource)}를
	 * 사용한다. <br>
	 * 로컬 트랜잭션에 적합한 트랜잭션 매니저를 생성하기 위해서는
	 * {@link #getPlatformDatasourceTransactionManager(DataSource)}를 사용한다.
	 * 
	 * 이 트랜잭션 매니저는 트랜잭션 매니저를 얻는 방식을 추상화한 메소드로 two-layer 아키텍처 구성에서 자유롭게 동작하도록 제어하능하다.
	 * 이 때문에 주로 container 비종속적 환경에서 사용하면 적합할 수 있다. <br>
	 * 예) 프레임워크에서 직접 제어 가능한 container 의 트랜잭션 매니저는 아래와 같다. <code>
	 * jeus.transaction.UserTransactionImpl<br>
	 * weblogic.transaction.UserTransaction<br>
	 * com.ibm.wsspi.uow.UOWManager<br>
	 * oracle.j2ee.transaction.OC4JTransactionManager<br>
	 * </code>
	 * 
	 * @return the platform jta transaction manager
	 * @throws TransactionSystemException
	 *             트랜잭션 매니저 생성 중 문제가 발생할 경우 발생되는 예외
	 */
	public static synchronized PlatformTransactionManager getPlatformJtaTransactionManager() throws TransactionSystemException {

		// After the first call, every caller in this class loader shares this one instance, so the
		// server is chosen only once.
		if (jtaTm != null) {

			return jtaTm;
		}

		// Checked in fixed order, first match wins: Jeus, then WebLogic, WebSphere and OC4J. If
		// several server libraries are on the classpath, this order decides the implementation.
		if (jeusPresent) {
			jtaTm = new JeusJtaTransactionManager();

			if (jtaTm.initialize()) {

				return jtaTm;
			} else {
				jtaTm = null; // a manager that failed to initialize is not kept
				throw new TransactionSystemException("PlatformJtaTransactionManager [" + JeusJtaTransactionManager.class.getName()
						+ "] preparation is failed.");

			}

		} else if (weblogicPresent) {
			jtaTm = new WebLogicJtaTransactionManager();

			if (jtaTm.initialize()) {

				return jtaTm;
			} else {
				jtaTm = null; // a manager that failed to initialize is not kept
				throw new TransactionSystemException("PlatformJtaTransactionManager [" + WebLogicJtaTransactionManager.class.getName()
						+ "] preparation is failed.");

			}

		} else if (webshpherePresent) {
			jtaTm = new WebSphereJtaTransactionManager();

			if (jtaTm.initialize()) {
				return jtaTm;
			} else {
				jtaTm = null; // a manager that failed to initialize is not kept
				throw new TransactionSystemException("PlatformJtaTransactionManager [" + WebSphereJtaTransactionManager.class.getName()
						+ "] preparation is failed.");

			}

		} else if (oc4jPresent) {

			jtaTm = new OC4JJtaTransactionManager();

			if (jtaTm.initialize()) {
				return jtaTm;
			} else {
				jtaTm = null; // a manager that failed to initialize is not kept
				throw new TransactionSystemException("PlatformJtaTransactionManager [" + OC4JJtaTransactionManager.class.getName()
						+ "] preparation is failed.");

			}

		} else {

			// Fallback when none of the known server classes is present.
			jtaTm = new JtaTransactionManager();

			if (jtaTm.initialize()) {
				return jtaTm;
			} else {
				jtaTm = null; // a manager that failed to initialize is not kept
				throw new TransactionSystemException("PlatformJtaTransactionManager [" + JtaTransactionManager.class.getName()
						+ "] preparation is failed.");

			}

		}

	}

	/**
	 * JmsTransactionManager를 생성하는 메소드
	 */
	public static PlatformTransactionManager getPlatformJmsTransactionManager(ConnectionFactory connectionFactory) throws TransactionSystemException {

		// A new JmsTransactionManager per call, not cached.
		JmsTransactionManager tm = new JmsTransactionManager(connectionFactory);

		if (tm.initialize()) {

			return tm;
		} else {

			throw new TransactionSystemException("JmsTransactionManager [" + JmsTransactionManager.class.getName() + "] preparation is failed.");

		}

	}

}
