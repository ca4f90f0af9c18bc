package bxm.transaction.jms.connection;

import bxm.transaction.support.TransactionSynchronization;
import bxm.transaction.support.TransactionSynchronizationManager;
import bxm.transaction.jms.support.JmsUtils;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds or creates the JMS session bound to the current transaction. Resources are bound to the
 * thread with the ConnectionFactory as key, so every manager or sender working with the same
 * factory shares them.
 */
public abstract class ConnectionFactoryUtils {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionFactoryUtils.class);

	/**
	 * Closes the connection; a null connection is ignored and a failure is only logged.
	 */
	public static void releaseConnection(Connection con, ConnectionFactory cf, boolean started) {
		if (con == null) {
			return;
		}
		try {
			con.close();
		} catch (Throwable th) {
			logger.debug("could not close jms connection [{}].", con, th);
		}
	}

	/**
	 * True when the session belongs to the resources bound for the factory, i.e. it is committed
	 * or rolled back with the current transaction and not by its user.
	 */
	public static boolean isSessionTransactional(Session session, ConnectionFactory cf) {
		if (session == null || cf == null) {
			return false;
		}
		JmsResourceHolder resourceHolder = (JmsResourceHolder) TransactionSynchronizationManager.getResource(cf);
		return resourceHolder != null && resourceHolder.containsSession(session);
	}

	/**
	 * Returns the session bound for the factory or, when transaction synchronization is active,
	 * creates one, binds it and registers it to be committed (when the resource factory allows a
	 * synchronized local transaction) and closed with the current transaction. Returns null when
	 * there is neither a bound session nor an active synchronization.
	 */
	public static Session doGetTransactionalSession(ConnectionFactory connectionFactory, ResourceFactory resourceFactory,
			boolean startConnection) throws JMSException {

		JmsResourceHolder resourceHolder = (JmsResourceHolder) TransactionSynchronizationManager.getResource(connectionFactory);
		if (resourceHolder != null) {
			Session session = resourceFactory.getSession(resourceHolder);
			if (session != null) {
				if (startConnection) {
					Connection con = resourceFactory.getConnection(resourceHolder);
					if (con != null) {
						con.start();
					}
				}
				return session;
			}
		}
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			return null;
		}

		JmsResourceHolder resourceHolderToUse = resourceHolder;
		if (resourceHolderToUse == null) {
			resourceHolderToUse = new JmsResourceHolder();
		}
		Connection con = resourceFactory.getConnection(resourceHolderToUse);
		Session session = null;
		try {
			if (con == null) {
				con = resourceFactory.createConnection();
				resourceHolderToUse.addConnection(con);
			}
			session = resourceFactory.createSession(con);
			resourceHolderToUse.addSession(session);
			if (startConnection) {
				con.start();
			}
		} catch (JMSException ex) {
			JmsUtils.closeSession(session);
			releaseConnection(con, connectionFactory, startConnection);
			throw ex;
		}
		if (resourceHolderToUse != resourceHolder) {
			TransactionSynchronizationManager.registerSynchronization(new JmsResourceSynchronization(resourceHolderToUse,
					connectionFactory, resourceFactory.isSynchedLocalTransactionAllowed()));
			TransactionSynchronizationManager.bindResource(connectionFactory, resourceHolderToUse);
		}
		return session;
	}

	/**
	 * Supplies the connection and session that doGetTransactionalSession binds.
	 */
	public static interface ResourceFactory {

		Session getSession(JmsResourceHolder holder);

		Connection getConnection(JmsResourceHolder holder);

		Connection createConnection() throws JMSException;

		Session createSession(Connection con) throws JMSException;

		/**
		 * True when a transacted session may be committed after the main transaction commits.
		 */
		boolean isSynchedLocalTransactionAllowed();
	}

	/**
	 * Unbinds and closes the resources when the transaction completes; transacted sessions are
	 * committed after a successful commit of the main transaction.
	 */
	private static class JmsResourceSynchronization implements TransactionSynchronization {

		private final JmsResourceHolder resourceHolder;

		private final Object resourceKey;

		private final boolean transacted;

		private boolean holderActive = true;

		JmsResourceSynchronization(JmsResourceHolder resourceHolder, Object resourceKey, boolean transacted) {
			this.resourceHolder = resourceHolder;
			this.resourceKey = resourceKey;
			this.transacted = transacted;
		}

		public void suspend() {
			if (this.holderActive) {
				TransactionSynchronizationManager.unbindResource(this.resourceKey);
			}
		}

		public void resume() {
			if (this.holderActive) {
				TransactionSynchronizationManager.bindResource(this.resourceKey, this.resourceHolder);
			}
		}

		public void beforeCompletion() {
			// Non-transacted sessions take no part in the outcome and are released early.
			if (!this.transacted) {
				unbind();
				this.resourceHolder.closeAll();
			}
		}

		public void afterCommit() {
			if (this.transacted) {
				try {
					this.resourceHolder.commitAll();
				} catch (JMSException ex) {
					throw new IllegalStateException("could not commit jms session after the transaction: " + ex.getMessage(), ex);
				}
			}
		}

		public void afterCompletion(int status) {
			unbind();
			this.resourceHolder.closeAll();
			this.resourceHolder.reset();
		}

		private void unbind() {
			if (this.holderActive) {
				this.holderActive = false;
				TransactionSynchronizationManager.unbindResourceIfPossible(this.resourceKey);
				this.resourceHolder.unbound();
			}
		}
	}
}
