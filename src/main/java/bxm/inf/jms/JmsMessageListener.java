package bxm.inf.jms;

import bxm.Initializable;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionStatus;
import bxm.transaction.jms.JmsConnector;
import bxm.transaction.jms.support.JmsUtils;
import bxm.transaction.jta.JtaTransactionManager;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.transaction.TransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the messages of the connector's destination with concurrent consumer threads and hands
 * each message with its session to the service endpoint, which sends any reply on that session.
 * <p>
 * A transactional listener runs every receive and its handling in one transaction of the given
 * manager. With an XA connection factory the session is enlisted in that transaction; otherwise a
 * transacted session is committed after the transaction commits. The transaction is rolled back,
 * and the message redelivered, when the handling throws or marks it rollback-only.
 */
public class JmsMessageListener implements Initializable {

	private Logger logger = LoggerFactory.getLogger(JmsMessageListener.class);

	/**
	 * How long one receive waits, in milliseconds; bounds how late a consumer notices a stop.
	 */
	private static final long RECEIVE_TIMEOUT = 1000L;

	/**
	 * Pause before a consumer opens a new session after a JMS failure, in milliseconds.
	 */
	private static final long RECOVERY_INTERVAL = 5000L;

	private final JmsConnector connector;

	private final int concurrent;

	private final boolean transactional;

	private final PlatformTransactionManager transactionManager;

	private ExceptionListener exceptionListener;

	private JmsServiceEndpoint serviceEndpoint;

	private Connection connection;

	/**
	 * Whether sessions are enlisted in the JTA transaction; decided by initialize.
	 */
	private boolean xa = false;

	private final List<Thread> consumers = new ArrayList<Thread>();

	private volatile boolean running = false;

	public JmsMessageListener(JmsConnector connector, int concurrent, boolean transactional,
			PlatformTransactionManager transactionManager) {
		this.connector = connector;
		this.concurrent = concurrent;
		this.transactional = transactional;
		this.transactionManager = transactionManager;
	}

	public void setExceptionListener(ExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	public JmsServiceEndpoint getServiceEndpoint() {
		return serviceEndpoint;
	}

	public void setServiceEndpoint(JmsServiceEndpoint serviceEndpoint) {
		this.serviceEndpoint = serviceEndpoint;
	}

	/**
	 * Opens the connection without starting delivery. False when the connector is incomplete, a
	 * transactional listener has no transaction manager, or the connection cannot be opened.
	 */
	public synchronized boolean initialize() {
		if (this.connection != null) {
			return true;
		}
		if (this.connector == null || this.connector.getConnectionFactory() == null
				|| this.connector.getDestination() == null) {
			logger.error("jms message listener needs a connector with a connection factory and a destination.");
			return false;
		}
		if (this.transactional && this.transactionManager == null) {
			logger.error("transactional jms message listener on [{}] has no transaction manager.",
					this.connector.getDestination());
			return false;
		}
		ConnectionFactory cf = this.connector.getConnectionFactory();
		// XA needs the JTA TransactionManager to enlist the sessions; without it a transacted
		// session follows the outcome of the transaction instead.
		this.xa = this.transactional && cf instanceof XAConnectionFactory
				&& this.transactionManager instanceof JtaTransactionManager
				&& ((JtaTransactionManager) this.transactionManager).getTransactionManager() != null;
		try {
			this.connection = this.xa ? ((XAConnectionFactory) cf).createXAConnection() : cf.createConnection();
			if (this.exceptionListener != null) {
				this.connection.setExceptionListener(this.exceptionListener);
			}
		} catch (JMSException e) {
			logger.error("jms message listener on [{}] could not open a connection.", this.connector.getDestination(), e);
			return false;
		}
		return true;
	}

	/**
	 * Starts the consumer threads and the delivery of messages.
	 */
	public synchronized void start() {
		if (this.running) {
			return;
		}
		if (!initialize()) {
			throw new IllegalStateException("jms message listener on [" + this.connector.getDestination()
					+ "] is not initialized.");
		}
		this.running = true;
		for (int i = 0; i < this.concurrent; i++) {
			Thread consumer = new Thread(new Consumer(), "JmsMessageListener-" + this.connector.getDestination() + "-" + i);
			consumer.setDaemon(true);
			this.consumers.add(consumer);
			consumer.start();
		}
		try {
			this.connection.start();
		} catch (JMSException e) {
			destroy();
			throw new IllegalStateException("jms message listener on [" + this.connector.getDestination()
					+ "] could not start its connection.", e);
		}
		logger.info("jms message listener on [{}] is started with [{}] consumers (transactional: {}).",
				new Object[] { this.connector.getDestination(), this.concurrent, this.transactional });
	}

	/**
	 * Stops the consumers, waits for the messages in hand to finish and closes the connection.
	 */
	public void destroy() {
		List<Thread> stopping;
		Connection con;
		synchronized (this) {
			this.running = false;
			stopping = new ArrayList<Thread>(this.consumers);
			this.consumers.clear();
			con = this.connection;
			this.connection = null;
		}
		for (Thread consumer : stopping) {
			try {
				consumer.join(RECEIVE_TIMEOUT + 30000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (JMSException e) {
				logger.debug("could not close jms connection of listener.", e);
			}
		}
		logger.info("jms message listener on [{}] is destroyed.", this.connector.getDestination());
	}

	/**
	 * One consumer thread: its own session and consumer, receiving until the listener stops.
	 */
	private class Consumer implements Runnable {

		private Session session;

		private XASession xaSession;

		private MessageConsumer consumer;

		public void run() {
			while (running) {
				try {
					if (this.consumer == null) {
						open();
					}
					if (transactional) {
						receiveInTransaction();
					} else {
						Message message = this.consumer.receive(RECEIVE_TIMEOUT);
						if (message != null) {
							serviceEndpoint.onMessage(message, this.session);
						}
					}
				} catch (Throwable th) {
					if (!running) {
						break;
					}
					logger.error("jms message listener on [{}] failed; its session is reopened.", connector.getDestination(), th);
					close();
					try {
						Thread.sleep(RECOVERY_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			close();
		}

		private void open() throws JMSException {
			Connection con = connection;
			if (con == null) {
				throw new JMSException("listener connection is closed.");
			}
			if (xa) {
				this.xaSession = ((XAConnection) con).createXASession();
				this.session = this.xaSession.getSession();
			} else {
				this.session = con.createSession(transactional, transactional ? Session.SESSION_TRANSACTED
						: Session.AUTO_ACKNOWLEDGE);
			}
			this.consumer = this.session.createConsumer(connector.getDestination());
		}

		private void close() {
			JmsUtils.closeMessageConsumer(this.consumer);
			JmsUtils.closeSession(this.xaSession != null ? this.xaSession : this.session);
			this.consumer = null;
			this.session = null;
			this.xaSession = null;
		}

		/**
		 * Receives and handles at most one message in a new transaction.
		 */
		private void receiveInTransaction() throws Exception {
			TransactionStatus status = transactionManager.getTransaction(TransactionAttributes.defaultTransactionAttributes());
			Message message = null;
			try {
				if (this.xaSession != null) {
					enlist();
				}
				message = this.consumer.receive(RECEIVE_TIMEOUT);
				if (message != null) {
					serviceEndpoint.onMessage(message, this.session);
				}
			} catch (Throwable th) {
				logger.error("handling message [{}] failed; the transaction is rolled back.", message, th);
				rollback(status);
				if (message == null && th instanceof Exception) {
					// the receive itself failed; the caller reopens the session after a pause
					throw (Exception) th;
				}
				return;
			}
			if (status.isCompleted()) {
				// completed by the handling itself; the local session follows its outcome
				commitLocal(!status.isRollbackOnly());
			} else if (status.isRollbackOnly()) {
				logger.warn("transaction of message [{}] is rollback-only and is rolled back.", message);
				rollback(status);
			} else {
				try {
					transactionManager.commit(status);
				} catch (RuntimeException e) {
					logger.error("commit of message [{}] failed.", message, e);
					commitLocal(false);
					return;
				}
				commitLocal(true);
			}
		}

		private void enlist() throws Exception {
			TransactionManager tm = ((JtaTransactionManager) transactionManager).getTransactionManager();
			tm.getTransaction().enlistResource(this.xaSession.getXAResource());
		}

		private void rollback(TransactionStatus status) throws JMSException {
			try {
				if (!status.isCompleted()) {
					transactionManager.rollback(status);
				}
			} finally {
				commitLocal(false);
			}
		}

		/**
		 * Completes a local transacted session after the main transaction; XA sessions complete
		 * with the transaction itself.
		 */
		private void commitLocal(boolean commit) throws JMSException {
			if (this.xaSession == null && this.session != null) {
				if (commit) {
					this.session.commit();
				} else {
					this.session.rollback();
				}
			}
		}
	}
}
