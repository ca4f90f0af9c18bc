package bxm.transaction.jms;

import bxm.Initializable;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JMS connection factory and the destination messages go to or come from, as looked up from
 * JNDI by the configurers, with the encoding used for message bodies. The connector opens nothing
 * itself: senders and listeners create their connections from the factory.
 */
public class JmsConnector implements Initializable {

	private Logger logger = LoggerFactory.getLogger(JmsConnector.class);

	private ConnectionFactory connectionFactory;

	private Destination destination;

	/**
	 * Used when the configuration names no encoding.
	 */
	private String encoding = "UTF-8";

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public Destination getDestination() {
		return destination;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * False when the connection factory or the destination is missing.
	 */
	public boolean initialize() {
		if (this.connectionFactory == null || this.destination == null) {
			logger.error("jms connector needs a connection factory [{}] and a destination [{}].", this.connectionFactory,
					this.destination);
			return false;
		}
		logger.info("jms connector [{}] to destination [{}] is initialized.", this.connectionFactory, this.destination);
		return true;
	}

	public void destroy() {
		logger.info("jms connector to destination [{}] is destroyed.", this.destination);
	}
}
