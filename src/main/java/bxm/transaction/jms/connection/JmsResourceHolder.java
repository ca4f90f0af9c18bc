package bxm.transaction.jms.connection;

import bxm.transaction.jms.support.JmsUtils;
import bxm.transaction.support.ResourceHolder;

import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The JMS connections and sessions bound to the current thread for one transaction, keyed by their
 * ConnectionFactory. The first connection and session are the ones handed to joining callers.
 */
public class JmsResourceHolder implements ResourceHolder {

	private final List<Connection> connections = new LinkedList<Connection>();

	private final List<Session> sessions = new LinkedList<Session>();

	private boolean rollbackOnly = false;

	private boolean isVoid = false;

	public JmsResourceHolder() {
	}

	public JmsResourceHolder(Connection connection, Session session) {
		addConnection(connection);
		addSession(session);
	}

	public final void addConnection(Connection connection) {
		if (!this.connections.contains(connection)) {
			this.connections.add(connection);
		}
	}

	public final void addSession(Session session) {
		if (!this.sessions.contains(session)) {
			this.sessions.add(session);
		}
	}

	public boolean containsSession(Session session) {
		return this.sessions.contains(session);
	}

	public Connection getConnection() {
		return this.connections.isEmpty() ? null : this.connections.get(0);
	}

	public Session getSession() {
		return this.sessions.isEmpty() ? null : this.sessions.get(0);
	}

	/**
	 * Commits every transacted session. Stops at the first failure.
	 */
	public void commitAll() throws JMSException {
		for (Session session : this.sessions) {
			if (session.getTransacted()) {
				JmsUtils.commitIfNecessary(session);
			}
		}
	}

	/**
	 * Closes every session and then every connection; failures are only logged.
	 */
	public void closeAll() {
		for (Session session : this.sessions) {
			JmsUtils.closeSession(session);
		}
		for (Connection con : this.connections) {
			ConnectionFactoryUtils.releaseConnection(con, null, false);
		}
		this.sessions.clear();
		this.connections.clear();
	}

	/**
	 * Marks the transaction of these resources for rollback; set when a participant rolls back.
	 */
	public void setRollbackOnly() {
		this.rollbackOnly = true;
	}

	public boolean isRollbackOnly() {
		return this.rollbackOnly;
	}

	public void reset() {
		this.rollbackOnly = false;
	}

	public void unbound() {
		this.isVoid = true;
	}

	public boolean isVoid() {
		return this.isVoid;
	}
}
