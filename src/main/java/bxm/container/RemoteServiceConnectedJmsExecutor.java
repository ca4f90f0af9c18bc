/*
 * Sends requests over JMS to the connector's destination, writing a header and then a request item
 * into one bytes message with the OMM_FLD marshaller cached on the current application.
 * executeNoReply is fire-and-forget: it reuses a session bound to the current transaction when
 * there is one, and commits only a local transacted session that no outer transaction owns.
 * executeReply sends on a non-transacted session from the caching factory and waits on a temporary
 * reply queue for the message carrying the same correlation ID. Under JTA it sends inside a
 * REQUIRES_NEW transaction and commits that before waiting. It reads the reply header first, turns
 * a nonzero return code into RemoteBusinessException, and only then reads the item.
 */
package bxm.container;

import bxm.common.util.Assert;
import bxm.common.util.SystemUtils;
import bxm.inf.EisExecutionException;
import bxm.inf.jms.JmsServiceEndpoint;
import bxm.instance.NestedRuntimeException;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.marshaller.factory.BxmMarshallerFactory.Marshaller;
import bxm.request.ContextHeader;
import bxm.request.EndpointResult;
import bxm.request.RemoteServiceResponse;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionException;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.TransactionStatus;
import bxm.transaction.jms.JmsConnector;
import bxm.transaction.jms.connection.CachingConnectionFactory;
import bxm.transaction.jms.connection.ConnectionFactoryUtils;
import bxm.transaction.jms.connection.JmsResourceHolder;
import bxm.transaction.jms.support.JmsUtils;
import bxm.transaction.jta.JtaTransactionManager;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H is the header type marshalled first in every request; executeReply reads the reply header back
 * as the runtime class of the header it sent, and casts it to ContextHeader to get the return
 * code.
 */
@SuppressWarnings("unchecked")
public class RemoteServiceConnectedJmsExecutor<H> {
	private Logger logger = LoggerFactory.getLogger(RemoteServiceConnectedJmsExecutor.class);

	private JmsConnector connector;
	private String sendAddress;
	/**
	 * The connector's own factory, used for executeNoReply's connections, by
	 * JmsExecutorResourceFactory, and when releasing connections in both methods.
	 */
	private ConnectionFactory connectionFactory;
	/**
	 * Wraps the same factory as connectionFactory; only executeReply opens connections through it.
	 */
	private CachingConnectionFactory cachingConnectionFactory;

	public RemoteServiceConnectedJmsExecutor(JmsConnector connector) {
		this.connector = connector;
		this.connectionFactory = connector.getConnectionFactory();

		this.cachingConnectionFactory = new CachingConnectionFactory(this.connector.getConnectionFactory());
		
		try {
			// Sent as a string property on every request message; falls back to the loopback
			// address when the local host name cannot be resolved.
			this.sendAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			this.sendAddress = "127.0.0.1";
		}
	}

	public <R> void executeNoReply(final H header, final R requestItem) throws IOException {
		Assert.notNull(header);
		Assert.notNull(requestItem);

		Connection con = null;
		Session session = null;
		Session sessionToClose = null;
		MessageProducer producer = null;
		
		// True only for an active local (non-JTA) transaction; with no synchronization or under
		// JTA the session is non-transacted.
		boolean transacted = TransactionSynchronizationManager.isSynchronizationActive()
				 && TransactionSynchronizationManager.getCurrentTransactionManagerClass() != JtaTransactionManager.class;

		try {
			JmsExecutorResourceFactory resourceFactory = new JmsExecutorResourceFactory(transacted);
			// Returns a session already bound to the current transaction, or null when there is
			// none; in that case a new connection and session are opened here. Only that new
			// session goes into sessionToClose, so finally never closes a session the transaction
			// owns.
			session = ConnectionFactoryUtils.doGetTransactionalSession(this.connectionFactory, resourceFactory,
					true);
			if (session == null) {
				con = this.connectionFactory.createConnection();
				session = con.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
				sessionToClose = session;
				con.start();
			}

			producer = session.createProducer(connector.getDestination());
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			final BytesMessage requestMessage = session.createBytesMessage();

			// Each request gets a fresh GUID correlation ID; no reply is awaited for it here.
			requestMessage.setJMSCorrelationID(SystemUtils.generateGUID());
			requestMessage.setStringProperty(JmsServiceEndpoint.REMOTE_ADDR_PROPERTYNAME, sendAddress);
			
            IBxmMarshaller marshaller = null;
            
            // The marshaller is created once and stored on the current application, so later calls
            // in the same application reuse it.
            if((marshaller = ApplicationContextTrace.getCurrentApplication().getMarshaller(Marshaller.OMM_FLD)) == null) {
            	marshaller = BxmMarshallerFactory.newInstance().getMarshaller(Marshaller.OMM_FLD);
            	ApplicationContextTrace.getCurrentApplication().setMarshaller(Marshaller.OMM_FLD, marshaller);
            }
            
			// Streams marshalled bytes straight into the message body, one byte per write;
			// JMSException is rewrapped as IOException to fit the OutputStream contract.
			OutputStream outStream = new OutputStream(){
				public void write(int b) throws IOException {
					try {
						requestMessage.writeByte((byte) b);
					} catch (JMSException e) {
						throw new IOException(e);
					}
				}
			};
			
			// Header is written before the item in one body; executeReply reads replies in the
			// same header-then-item order.
			marshaller.marshal(header, outStream, this.connector.getEncoding());
			marshaller.marshal(requestItem, outStream, connector.getEncoding());

			producer.send(requestMessage);
			logger.debug("request message [{}] is sended to destination [{}].", requestMessage, connector.getDestination());
			
			// Commits only a transacted session not tied to an outer transaction; a bound session
			// is left for its transaction to commit.
			if (session.getTransacted()
					&& !ConnectionFactoryUtils.isSessionTransactional(session, this.connectionFactory)) {
				// Transacted session not bound to an outer transaction -> commit.
				JmsUtils.commitIfNecessary(session);
			}
		} catch (Throwable th) {
			// Every failure, IOException included, leaves as an unchecked NestedRuntimeException.
			throw new NestedRuntimeException(th.getMessage(), th);
		} finally {
			JmsUtils.closeMessageProducer(producer);
			JmsUtils.closeSession(sessionToClose);
			
			// con is null when a bound session was used, so only a connection opened here is
			// released.
			ConnectionFactoryUtils.releaseConnection(con, this.connectionFactory, true);
		}
	}

	public <R, S> RemoteServiceResponse<S> executeReply(final H header, final R requestItem, Class<S> requiredType,
			final long responseTimeout) throws IOException, RemoteBusinessException, EisExecutionException {
		Assert.notNull(header);
		Assert.notNull(requestItem);
		Assert.notNull(requiredType);

		// Holds the expected reply types: the header type is the runtime class of the given
		// header, the item type is requiredType.
		ServiceContent<S> response = new ServiceContent<S>((Class<H>) header.getClass(), requiredType);

		Connection con = null;
		Session session = null;
		MessageProducer producer = null;
		MessageConsumer consumer = null;
		TemporaryQueue replyDest = null;

		boolean jtaTransacted = TransactionSynchronizationManager.isSynchronizationActive()
                && TransactionSynchronizationManager.getCurrentTransactionManagerClass() == JtaTransactionManager.class;

		PlatformTransactionManager tm = null;
		TransactionStatus status = null;
		try {
			if (jtaTransacted) {
				tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
				final TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
				// REQUIRES_NEW gives the send its own transaction, separate from any caller JTA
				// transaction.
				attributes.setPropagationAttribute(Propagation.REQUIRES_NEW);
				status = tm.getTransaction(attributes);
			}

			con = this.cachingConnectionFactory.createConnection();
			// Always non-transacted, so the send is not held back in a local JMS transaction while
			// the reply is awaited.
			session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			con.start();

			logger.debug("using session [{}/{}].", session, session.getTransacted());

			producer = session.createProducer(connector.getDestination());
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			// The temporary queue is the JMSReplyTo address and is deleted in finally.
			replyDest = session.createTemporaryQueue();
			
			logger.debug("replydestination is {}", replyDest);

			final BytesMessage requestMessage = session.createBytesMessage();

			requestMessage.setJMSReplyTo(replyDest);
			requestMessage.setJMSCorrelationID(SystemUtils.generateGUID());
			requestMessage.setStringProperty(JmsServiceEndpoint.REMOTE_ADDR_PROPERTYNAME, sendAddress);
			
            IBxmMarshaller marshaller = null;
            
            if((marshaller = ApplicationContextTrace.getCurrentApplication().getMarshaller(Marshaller.OMM_FLD)) == null) {
            	marshaller = BxmMarshallerFactory.newInstance().getMarshaller(Marshaller.OMM_FLD);
            	ApplicationContextTrace.getCurrentApplication().setMarshaller(Marshaller.OMM_FLD, marshaller);
            }
            
			OutputStream outStream = new OutputStream(){
				public void write(int b) throws IOException {
					try {
						requestMessage.writeByte((byte) b);
					} catch (JMSException e) {
						throw new IOException(e);
					}
				}
			};
			
			marshaller.marshal(header, outStream, this.connector.getEncoding());
			marshaller.marshal(requestItem, outStream, connector.getEncoding());
			
			producer.send(requestMessage);

			// The send's JTA transaction is committed before the wait. If commit fails and the
			// status is not completed, it is rolled back and the error is rethrown to the outer
			// catch.
			if (tm != null) {
				try {
					tm.commit(status);
				} catch (TransactionException te) {
					if (!status.isCompleted()) tm.rollback(status);
					throw te;
				}
			}

			// The selector accepts only the reply whose correlation ID equals this request's, for
			// example JMSCorrelationID = 'abc' when the request was sent with abc.
			consumer = session.createConsumer(replyDest,
					"JMSCorrelationID = '" + requestMessage.getJMSCorrelationID() + "'");
			// Waits at most responseTimeout ms (by JMS rules 0 waits indefinitely); null means no
			// reply arrived in time and becomes EisExecutionException.
			final BytesMessage responseMessage = (BytesMessage) consumer.receive(responseTimeout);
			logger.debug("received message [{}] from destination [{}].", responseMessage, replyDest);
			if (responseMessage == null) {
				throw new EisExecutionException(
						"can not receive message in responseTimeout [" + responseTimeout + "] ms.");
			}

			InputStream inStream = new InputStream(){
				public int read() throws IOException {
					try {
						// InputStream.read must return an unsigned byte (0-255)
						return responseMessage.readByte() & 0xFF;
					} catch (JMSException e) {
						throw new IOException(e);
					}
				}
			};
			
			
			response.cheader = marshaller.unmarshal(response.requiredHeaderType, inStream, this.connector.getEncoding());

			// Defaults to 1 so a non-numeric return code is handled as a platform error.
			// BigDecimal accepts "0", "00" or "0.0" as success, while "12" becomes 12 and maps to
			// RETURN_SERVICE_ERROR.
			int returnCode = 1;
			try {
				returnCode = new BigDecimal(((ContextHeader) response.cheader).getReturnCode()).intValue();
			} catch (NumberFormatException e) {
			}

			if (returnCode != 0) {
				EndpointResult endpointResult = returnCode == 1 ? EndpointResult.RETURN_PLATFORM_ERROR
						: EndpointResult.RETURN_SERVICE_ERROR;

				// Header messages are joined one per line into the exception text.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);

				for (String message : ((ContextHeader) response.cheader).getMessages()) {
					pw.println(message);
				}
				pw.flush();

				throw new RemoteBusinessException(endpointResult, sw.toString());
			}

			// A void required type means the reply carries no item, so the stream is not read
			// further.
			if (void.class != response.requiredItemType) {
				response.item = marshaller.unmarshal(response.requiredItemType, inStream, this.connector.getEncoding());
			}

			return new RemoteServiceResponse<S>(response.cheader, response.item, null);
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
			// Rolls back the JTA transaction only if the failure came before its commit completed.
			if (status != null && !status.isCompleted()) tm.rollback(status);
			// The two declared exception types pass through unchanged; anything else is wrapped as
			// unchecked.
			if (th instanceof EisExecutionException) throw (EisExecutionException) th;
			if (th instanceof RemoteBusinessException) throw (RemoteBusinessException) th;
			throw new NestedRuntimeException(th.getMessage(), th);
		} finally {
			JmsUtils.closeMessageConsumer(consumer);
			JmsUtils.closeMessageProducer(producer);
			JmsUtils.closeSession(session);

			ConnectionFactoryUtils.releaseConnection(con, this.connectionFactory, true);

			// Temporary-queue deletion errors are ignored so they cannot replace the result or
			// original exception.
			if (replyDest != null)
				try {
					replyDest.delete();
				} catch (JMSException e) {
					// ignore
				}
		}
	}

	/**
	 * Carries the reply header and item together with the types they are unmarshalled as;
	 * executeReply uses only the type constructor and then fills cheader and item.
	 */
	class ServiceContent<T> {
		H cheader;

		T item;

		Class<H> requiredHeaderType;

		Class<T> requiredItemType;

		ServiceContent() {
		}

		ServiceContent(H header, T item) {
			this.cheader = header;
			this.item = item;
		}

		ServiceContent(Class<H> headerType, Class<T> itemType) {
			this.requiredHeaderType = headerType;
			this.requiredItemType = itemType;
		}
	}

	/**
	 * Lets ConnectionFactoryUtils open a transaction-bound connection and session for
	 * executeNoReply, creating sessions with the transacted flag decided there.
	 */
	private class JmsExecutorResourceFactory implements ConnectionFactoryUtils.ResourceFactory {
		
		private boolean transacted = false;
		
		public JmsExecutorResourceFactory(boolean transacted) {
			this.transacted = transacted;
		}
		
		public Session getSession(JmsResourceHolder holder) {
			return holder.getSession();
		}

		public Connection getConnection(JmsResourceHolder holder) {
			return holder.getConnection();
		}

		public Connection createConnection() throws JMSException {
			return connectionFactory.createConnection();
		}

		public Session createSession(Connection con) throws JMSException {
			return con.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
		}

		/**
		 * Local synchronized transactions are allowed only when the session is transacted, which
		 * matches the non-JTA case in executeNoReply.
		 */
		public boolean isSynchedLocalTransactionAllowed() {
			return transacted;
		}
	}
}
