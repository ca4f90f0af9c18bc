/*
 * Exercises service operations that travel through an embedded ActiveMQ broker under a JTA
 * transaction manager. Setup starts a non-persistent broker without JMX, inserts a control row
 * that forces failOnce to run transactionally, and then starts the container from jms.xml. Tests
 * call JmsService synchronously through ServiceExecutor, count the broker's consumers across a
 * container's destruction, and drive a JmsMessageListener against a proxy whose receive always
 * fails. FldEndpoint reads a fixed-length request from a BytesMessage, runs it through the
 * container's resolvers and writes the reply.
 */
package bxm.inf.jms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.EndpointResult;
import bxm.request.RequestResolver;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.ResponseResolver;
import bxm.test.TestApps;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.jms.JmsConnector;

/**
 * Operations reached over a broker: service code asks and tells through the application's JMS executor,
 * and a transactional endpoint runs the requests in the container.
 */
public class JmsEndpointTest {

	private static BrokerService broker;

	/**
	 * Shared by all tests; destroyingTheContainerStopsTheListeners reassigns it at its end to a
	 * new container on the same home.
	 */
	private static ApplicationContainer container;

	private static File home;

	@BeforeClass
	public static void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("bxmtest");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		TestApps.jta();
		home = TestApps.home("jms-app");
		// The lock is off and the availability window spans 2000 to 2999; the suspend window
		// starts where availability ends, so failOnce stays callable while FRCD_TRANSACTIONAL
		// forces a transaction.
		TestApps.sql("INSERT INTO BXM_SERVICE_CONTROL (APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, TRAN_LOCK, TRAN_AVAILABLE_BEGIN, "
				+ "TRAN_AVAILABLE_END, TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END, FRCD_TRANSACTIONAL, FRCD_TIMEOUT) "
				+ "VALUES ('jms-app', 'JmsService', 'failOnce', 0, '200001010000', '299912312359', '299912312359', '299912312359', 1, 0)");
		container = TestApps.start("configs/jms.xml", home);
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.stop();
	}

	/**
	 * Sends a JSON request to JmsService with a Text body naming name, runs it synchronously and
	 * returns the name field of the response.
	 */
	private static String call(String operation, String name) throws Exception {
		IOmmObject out = ServiceExecutor.execute(container, TestApps.request(container, "{\"header\":{\"application\":\"jms-app\","
				+ "\"service\":\"JmsService\",\"operation\":\"" + operation + "\"},\"Text\":{\"name\":\"" + name + "\"}}"));
		return (String) out.get("name");
	}

	@Test
	public void requestsOverTheBrokerRunTheirOperations() throws Exception {
		assertEquals("echo echo", call("ask", "echo"));
		assertEquals("UTF-8", call("tell", "told"));
		// A tell is delivered asynchronously, so the recorded value is polled for up to ten
		// seconds.
		TestApps.waitUntil(10000, () -> "told".equals(call("ask", "recorded")));
		assertEquals("told", call("ask", "recorded"));
	}

	@Test
	public void aFailedRequestIsRolledBackAndRedelivered() throws Exception {
		// the first attempt fails inside the listener's transaction, its reply is rolled back with it
		assertEquals("attempt 2", call("ask", "failOnce"));
	}

	@Test
	public void destroyingTheContainerStopsTheListeners() throws Exception {
		ApplicationContainer second = TestApps.start("configs/jms.xml", TestApps.home("jms-app"));
		ActiveMQQueue queue = new ActiveMQQueue("bxm.requests");
		// Counts the consumers on bxm.requests while both containers listen; destroying the second
		// must remove exactly two of them.
		int listening = broker.getRegionBroker().getDestinationMap().get(queue).getConsumers().size();
		second.clearDeployHome();
		assertEquals(listening - 2, broker.getRegionBroker().getDestinationMap().get(queue).getConsumers().size());
		container = TestApps.start("configs/jms.xml", home);
	}

	@Test
	public void anXaListenerWhoseReceiveFailsPausesAndReopensItsSession() throws Exception {
		// an XA connection whose every receive fails, as on a broken session
		AtomicInteger receives = new AtomicInteger();
		// One proxy implements the connection factory, connection, session, XA resource and
		// consumer interfaces, so every create or get call returns the same object.
		Object fake = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ConnectionFactory.class, XAConnectionFactory.class,
				XAConnection.class, XASession.class, XAResource.class, MessageConsumer.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "receive":
						receives.incrementAndGet();
						throw new JMSException("session is broken");
					case "createXAConnection": case "createXASession": case "getSession": case "getXAResource": case "createConsumer":
						return proxy;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "broken";
					default:
						// Every other method returns false, 0 or null according to its return
						// type, so void calls such as start and close do nothing.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
					}
				});
		JmsConnector connector = new JmsConnector();
		connector.setConnectionFactory((ConnectionFactory) fake);
		connector.setDestination(new ActiveMQQueue("broken"));
		JmsMessageListener listener = new JmsMessageListener(connector, 1, true, TransactionManagerFactory.getPlatformJtaTransactionManager());
		listener.start();
		// Within this second, a listener that retried at once would call receive many times; a
		// count of one shows that it paused.
		Thread.sleep(1000);
		listener.destroy();
		// one failed receive, then the recovery pause instead of a spin of failing transactions
		assertEquals(1, receives.get());
	}

	/** The deployer's endpoint: fixed-length requests through the container's resolvers. */
	public static class FldEndpoint extends JmsServiceEndpoint {

		private ApplicationContainer container;

		private Class<? extends ContextHeader> headerClass;

		private String encoding;

		public void onMessageNoReply(Message msg) {
			run(msg, null);
		}

		public void onMessageReply(Message request, Message response) {
			run(request, (BytesMessage) response);
		}

		/**
		 * Reads the whole message body and resolves it as a fixed-length request with a new
		 * instance of the container's request resolver class. It executes the request and, only
		 * when a reply message is given, writes the fixed-length response into it. A service
		 * failure becomes a RETURN_SERVICE_ERROR response, and any other failure is rethrown
		 * unchecked.
		 */
		private void run(Message msg, BytesMessage reply) {
			try {
				// The body length is cast to int, so a body must fit in one array.
				byte[] bytes = new byte[(int) ((BytesMessage) msg).getBodyLength()];
				((BytesMessage) msg).readBytes(bytes);
				RequestResolver requestResolver = (RequestResolver) Class.forName(container.getRequestResolverClassName()).newInstance();
				ResolvedRequest request = requestResolver.resolveFldRequest(headerClass, new ByteArrayInputStream(bytes), encoding,
						container, msg.getStringProperty(REMOTE_ADDR_PROPERTYNAME));
				ResolvedResponse response;
				try {
					response = new ResolvedResponse(request.header, ServiceExecutor.execute(container, request), EndpointResult.RETURN_OK,
							RequestTrace.MessageType.FLD);
				} catch (Exception e) {
					// The error response carries the exception so that the response resolver can
					// render it into the reply.
					response = new ResolvedResponse(request.header, null, EndpointResult.RETURN_SERVICE_ERROR, e,
							RequestTrace.MessageType.FLD);
				}
				if (reply != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					((ResponseResolver) Class.forName(container.getResponseResolverClassName()).newInstance())
							.resolveFldResponse(request, response, out, encoding);
					reply.writeBytes(out.toByteArray());
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void setApplicationContainer(ApplicationContainer ac) {
			this.container = ac;
		}

		public void setHeaderClass(Class<? extends ContextHeader> clazz) {
			this.headerClass = clazz;
		}

		public void setRequestTraceClass(Class<? extends RequestTrace> clazz) {
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}
	}
}
