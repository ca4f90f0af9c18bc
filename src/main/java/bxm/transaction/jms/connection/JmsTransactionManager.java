/*
 * Local JMS transaction manager for one ConnectionFactory. doBegin opens a connection and a
 * transacted session, wraps them in a JmsResourceHolder and binds it to the thread under that
 * factory. doGetTransaction reads the same binding, so any holder bound there counts as an
 * existing transaction. Commit and rollback act on the holder's first session. Suspension unbinds
 * the holder and returns it for doResume to rebind. doCleanupAfterCompletion unbinds the holder,
 * closes all it holds and marks it void.
 */
package bxm.transaction.jms.connection;

import bxm.common.util.SystemUtils;
import bxm.transaction.CannotCreateTransactionException;
import bxm.transaction.InvalidIsolationLevelException;
import bxm.transaction.Isolation;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionSystemException;
import bxm.transaction.TransactionUsageException;
import bxm.transaction.support.DefaultTransactionStatus;
import bxm.transaction.support.ResourceTransactionManager;
import bxm.transaction.support.SmartTransactionObject;
import bxm.transaction.support.TransactionSynchronizationManager;
import bxm.transaction.jms.support.JmsUtils;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 하나의 JMS ConnectionFactory 에 대한 로컬 트랜잭션 매니저.
 * 트랜잭션마다 커넥션과 transacted 세션을 열어 ConnectionFactory 를 키로 스레드에 바인딩하므로,
 * 같은 ConnectionFactory 로 보내는 쪽(ConnectionFactoryUtils)은 그 세션에 참여한다.
 * </pre>
 * JMS has no savepoints and no isolation levels, so NESTED inside a transaction and any isolation
 * other than DEFAULT are refused.
 */
public class JmsTransactionManager extends PlatformTransactionManager implements ResourceTransactionManager {

	private static final long serialVersionUID = -4725271383436262548L;

	private static final Logger logger = LoggerFactory.getLogger(JmsTransactionManager.class);

	/**
	 * Transient, so a deserialized manager has no factory, and every operation that goes through
	 * obtainConnectionFactory then throws TransactionUsageException.
	 */
	private transient ConnectionFactory connectionFactory;

	public JmsTransactionManager(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public Object getResourceFactory() {
		return this.connectionFactory;
	}

	@Override
	public boolean initialize() {
		// A missing factory is reported as false instead of thrown; later calls still fail fast
		// through obtainConnectionFactory.
		if (this.connectionFactory == null) {
			logger.error("JmsTransactionManager initialization failed: no ConnectionFactory is set.");
			return false;
		}
		return true;
	}

	private ConnectionFactory obtainConnectionFactory() {
		if (this.connectionFactory == null) {
			throw new TransactionUsageException("No ConnectionFactory set on JmsTransactionManager");
		}
		return this.connectionFactory;
	}

	@Override
	protected Object doGetTransaction() {
		JmsTransactionObject txObject = new JmsTransactionObject();
		// Picks up whatever holder is bound for the factory, including one that
		// ConnectionFactoryUtils bound under an active synchronization.
		txObject.resourceHolder = (JmsResourceHolder) TransactionSynchronizationManager.getResource(obtainConnectionFactory());
		return txObject;
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		// Only the presence of a holder is checked; neither its sessions nor its rollback flag are
		// inspected.
		return ((JmsTransactionObject) transaction).resourceHolder != null;
	}

	@Override
	protected void doBegin(Object transaction, TransactionAttributes attrs) {
		Isolation isolation = attrs.getIsolationAttribute();
		// A null isolation attribute counts as DEFAULT, so only an explicit non-default level is
		// refused.
		if (isolation != null && isolation != Isolation.DEFAULT) {
			throw new InvalidIsolationLevelException("JMS does not support an isolation level concept");
		}
		JmsTransactionObject txObject = (JmsTransactionObject) transaction;
		Connection con = null;
		Session session = null;
		try {
			con = obtainConnectionFactory().createConnection();
			// A transacted session makes every send and receive on it one local transaction, which
			// only doCommit or doRollback ends.
			session = con.createSession(true, Session.SESSION_TRANSACTED);
			logger.debug("Created JMS transaction on Session [{}] from Connection [{}]", session, con);
			txObject.resourceHolder = new JmsResourceHolder(con, session);
			// Binding is the last step, so a failure earlier leaves nothing bound; if any step
			// fails the catch closes what was opened and clears the transaction object.
			TransactionSynchronizationManager.bindResource(obtainConnectionFactory(), txObject.resourceHolder);
		} catch (Throwable ex) {
			JmsUtils.closeSession(session);
			// releaseConnection ignores a null connection, covering a failure in createConnection
			// itself.
			ConnectionFactoryUtils.releaseConnection(con, this.connectionFactory, false);
			txObject.resourceHolder = null;
			throw new CannotCreateTransactionException("Could not create JMS transaction", ex);
		}
	}

	@Override
	protected Object doSuspend(Object transaction) {
		((JmsTransactionObject) transaction).resourceHolder = null;
		// The unbound holder becomes the suspended resources; clearing the field leaves this
		// transaction object without a holder until resume rebinds it.
		return TransactionSynchronizationManager.unbindResource(obtainConnectionFactory());
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		TransactionSynchronizationManager.bindResource(obtainConnectionFactory(), suspendedResources);
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		// Only the first session is committed; for a holder built by doBegin that is its
		// transacted session.
		Session session = ((JmsTransactionObject) status.getTransaction()).resourceHolder.getSession();
		logger.debug("Committing JMS transaction on Session [{}]", session);
		try {
			session.commit();
		} catch (JMSException ex) {
			throw new TransactionSystemException("Could not commit JMS transaction", ex);
		}
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		Session session = ((JmsTransactionObject) status.getTransaction()).resourceHolder.getSession();
		logger.debug("Rolling back JMS transaction on Session [{}]", session);
		try {
			session.rollback();
		} catch (JMSException ex) {
			throw new TransactionSystemException("Could not roll back JMS transaction", ex);
		}
	}

	/**
	 * Sets the flag on the shared holder; JmsTransactionObject.isRollbackOnly reads it back for
	 * every participant of the transaction.
	 */
	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		((JmsTransactionObject) status.getTransaction()).resourceHolder.setRollbackOnly();
	}

	@Override
	protected boolean useSavepointForNestedTransaction() {
		return false;
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		JmsTransactionObject txObject = (JmsTransactionObject) transaction;
		// The holder leaves the thread before its session and connection are closed, and unbound()
		// then marks it void.
		TransactionSynchronizationManager.unbindResourceIfPossible(obtainConnectionFactory());
		txObject.resourceHolder.closeAll();
		txObject.resourceHolder.unbound();
	}

	/**
	 * Transaction object: the bound connection and session.
	 */
	private static class JmsTransactionObject implements SmartTransactionObject {

		private JmsResourceHolder resourceHolder;

		/**
		 * A random UUID generated per transaction object and returned as its id by getTranId.
		 */
		private final String tranId = SystemUtils.generateRandomUUID();

		public boolean isRollbackOnly() {
			// False while no holder is attached, for example after doSuspend cleared it.
			return this.resourceHolder != null && this.resourceHolder.isRollbackOnly();
		}

		public void flush() {
			flushSynchronizations();
		}

		public String getTranId() {
			return this.tranId;
		}
	}
}
