package bxm.transaction.jms.support;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for JMS resources. The close methods accept null and only log a failure, so they
 * can be called from finally blocks.
 */
public abstract class JmsUtils {

	private static final Logger logger = LoggerFactory.getLogger(JmsUtils.class);

	public static void closeMessageProducer(MessageProducer producer) {
		if (producer != null) {
			try {
				producer.close();
			} catch (Throwable th) {
				logger.debug("could not close jms message producer [{}].", producer, th);
			}
		}
	}

	public static void closeMessageConsumer(MessageConsumer consumer) {
		if (consumer != null) {
			try {
				consumer.close();
			} catch (Throwable th) {
				logger.debug("could not close jms message consumer [{}].", consumer, th);
			}
		}
	}

	public static void closeSession(Session session) {
		if (session != null) {
			try {
				session.close();
			} catch (Throwable th) {
				logger.debug("could not close jms session [{}].", session, th);
			}
		}
	}

	/**
	 * Commits a transacted session. A session taking part in a global (XA) transaction refuses a
	 * local commit; that refusal is ignored, because the global transaction commits it.
	 */
	public static void commitIfNecessary(Session session) throws JMSException {
		try {
			session.commit();
		} catch (TransactionInProgressException ex) {
			// inside a global transaction
		} catch (javax.jms.IllegalStateException ex) {
			// not transacted
		}
	}
}
