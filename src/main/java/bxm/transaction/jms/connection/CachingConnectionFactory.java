/*
 * Wraps a target JMS ConnectionFactory so that the no-argument createConnection returns one cached
 * dynamic proxy around a single target connection, built on first use under the factory lock. The
 * proxy's SharedConnectionHandler swallows close and stop. When the target accepted the factory's
 * exception listener, the handler keeps the caller's own listener itself, so the factory's
 * listener is never replaced. On a connection failure that listener calls reset, which clears the
 * cache and closes the broken connection, and then forwards the exception to the caller's
 * listener. Credential-based connections and all four createContext variants go straight to the
 * target and are not cached.
 */
package bxm.transaction.jms.connection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out one shared connection of the target factory. close() and stop() on the handed-out
 * connection do nothing, so callers may release it as usual while it stays open for the next
 * caller and for temporary destinations created on it. A connection that reports an exception is
 * dropped and the next call opens a new one.
 */
public class CachingConnectionFactory implements ConnectionFactory {

	private final Logger logger = LoggerFactory.getLogger(CachingConnectionFactory.class);

	private final ConnectionFactory targetConnectionFactory;

	/**
	 * The raw connection behind the cached proxy; reset compares against it to tell whether a
	 * failing connection is still the current one.
	 */
	private Connection target;

	/**
	 * The proxy handed to callers; null before the first call and again after reset, which makes
	 * the next call build a new one.
	 */
	private Connection connection;

	public CachingConnectionFactory(ConnectionFactory targetConnectionFactory) {
		this.targetConnectionFactory = targetConnectionFactory;
	}

	/**
	 * Synchronized so two threads calling at once cannot each open a target connection; the second
	 * one gets the proxy the first built.
	 */
	public synchronized Connection createConnection() throws JMSException {
		if (this.connection == null) {
			final Connection con = this.targetConnectionFactory.createConnection();
			final SharedConnectionHandler handler = new SharedConnectionHandler(con);
			try {
				// The listener captures the local con and handler rather than the fields, so it
				// resets and forwards for exactly this connection even after the cache has moved
				// on.
				con.setExceptionListener(new ExceptionListener() {
					public void onException(JMSException ex) {
						reset(con, ex);
						ExceptionListener listener = handler.listener;
						if (listener != null) {
							listener.onException(ex);
						}
					}
				});
				// Only once the target accepted the listener does the proxy intercept
				// set/getExceptionListener; otherwise those calls reach the target unchanged.
				handler.listening = true;
			} catch (JMSException ex) {
				// managed (application server) connections may refuse an exception listener
				logger.debug("exception listener is not allowed on [{}].", con, ex);
			}
			// The proxy implements QueueConnection or TopicConnection only when the target does,
			// so callers can cast to those types exactly when the raw connection would allow it.
			List<Class<?>> interfaces = new ArrayList<Class<?>>();
			interfaces.add(Connection.class);
			if (con instanceof QueueConnection) {
				interfaces.add(QueueConnection.class);
			}
			if (con instanceof TopicConnection) {
				interfaces.add(TopicConnection.class);
			}
			this.target = con;
			this.connection = (Connection) Proxy.newProxyInstance(CachingConnectionFactory.class.getClassLoader(),
					interfaces.toArray(new Class<?>[interfaces.size()]), handler);
			logger.debug("shared jms connection [{}] is created.", con);
		}
		return this.connection;
	}

	/**
	 * Synchronized with createConnection. The identity check keeps a late exception from an older,
	 * already replaced connection from clearing the newer cached one; the failing connection is
	 * closed in either case.
	 */
	private synchronized void reset(Connection con, JMSException ex) {
		logger.warn("shared jms connection [{}] failed and is dropped.", con, ex);
		if (this.target == con) {
			this.target = null;
			this.connection = null;
		}
		try {
			con.close();
		} catch (Throwable th) {
			// already broken
		}
	}

	/**
	 * Passed straight to the target, so this connection is not the shared one and its close()
	 * really closes it.
	 */
	public Connection createConnection(String userName, String password) throws JMSException {
		return this.targetConnectionFactory.createConnection(userName, password);
	}

	public JMSContext createContext() {
		return this.targetConnectionFactory.createContext();
	}

	public JMSContext createContext(String userName, String password) {
		return this.targetConnectionFactory.createContext(userName, password);
	}

	public JMSContext createContext(String userName, String password, int sessionMode) {
		return this.targetConnectionFactory.createContext(userName, password, sessionMode);
	}

	public JMSContext createContext(int sessionMode) {
		return this.targetConnectionFactory.createContext(sessionMode);
	}

	private static class SharedConnectionHandler implements InvocationHandler {

		private final Connection target;

		private volatile boolean listening;

		private volatile ExceptionListener listener;

		SharedConnectionHandler(Connection target) {
			this.target = target;
		}

		/**
		 * equals and hashCode use the proxy's identity, so list lookups such as
		 * JmsResourceHolder.addConnection's contains check match the proxy itself rather than
		 * asking the target.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("close") || name.equals("stop")) {
				// the shared connection outlives every caller
				return null;
			} else if (name.equals("equals")) {
				return proxy == args[0];
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (this.listening && name.equals("setExceptionListener")) {
				// the factory's listener stays on the connection and passes exceptions on
				this.listener = (ExceptionListener) args[0];
				return null;
			} else if (this.listening && name.equals("getExceptionListener")) {
				return this.listener;
			}
			try {
				// Every other call goes to the target; unwrapping InvocationTargetException
				// rethrows the target's own JMSException or runtime exception instead of the
				// reflection wrapper.
				return method.invoke(this.target, args);
			} catch (InvocationTargetException ex) {
				throw ex.getTargetException();
			}
		}
	}
}
