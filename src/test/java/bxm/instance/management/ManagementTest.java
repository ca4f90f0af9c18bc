/*
 * Drives one managed instance from the client side through its JMX management bean. start binds
 * RMI to loopback, picks a free port, fills mgmt-instance.xml, and starts management with a
 * JobRunner that records calls. It then reads the service URL the instance wrote to
 * BXM_RUNTIME_INSTANCE and builds a proxy on it. Name ordering makes the lettered tests a sequence
 * sharing the hello application: a deploys it, b stages and switches versions, c undeploys it, d
 * and e need no application, and z stops management, so z must stay last. The BXM_RUNTIME_*
 * registry tables are queried through TestApps to check what the instance registered.
 */
package bxm.instance.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.JobRunner;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.instance.context.control.ExtendedControlParameters;
import bxm.instance.loader.classloader.ApplicationStage;
import bxm.instance.message.SystemMessageResolver;
import bxm.instance.support.jdbc.Handler;
import bxm.test.TestApps;

/** Remote management of a managed instance over JMX, staged deployment and the runtime registry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManagementTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes,
	 * instead of dropping it.
	 */
	private static final String BLOB_DB = "jdbc:h2:mem:blob;DB_CLOSE_DELAY=-1";

	/**
	 * Each runBatchCommand call arrives through JMX and is recorded as command plus argument list,
	 * for example job1[a, b].
	 */
	private static final List<String> batchCalls = new ArrayList<String>();

	private static ApplicationContainer container;

	private static JMXConnector connector;

	private static ManagementMBean mbean;

	private static URL par;

	@BeforeClass
	public static void start() throws Exception {
		// Makes RMI stubs advertise the loopback address the sockets below listen on.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// the RMI registry and the JMX connector listen on loopback only
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public ServerSocket createServerSocket(int port) throws IOException {
				return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}

			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}
		});
		File home = TestApps.home("hello");
		par = TestApps.par(new File(home, "hello"), File.createTempFile("hello", ".par")).toURI().toURL();
		int port;
		// Port 0 lets the OS pick a free port; closing the socket at the end of the block frees it
		// for the instance's own listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		File config = File.createTempFile("mgmt", ".xml");
		// Fills @HOME@ and @PORT@ in the template and writes the result to a temporary config
		// file.
		Files.write(config.toPath(), new String(Files.readAllBytes(new File("src/test/resources/configs/mgmt-instance.xml").toPath()),
				StandardCharsets.UTF_8).replace("@HOME@", home.getPath()).replace("@PORT@", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
		container = new ApplicationContainerLoader(Files.createTempDirectory("deploy").toString())
				.lookupApplicationContainer(null, config.toURI().toURL());
		// Passes a mutable copy of the container's object-name properties together with the
		// recording JobRunner.
		container.startManagement(new HashMap<String, String>(container.getObjectNameProperties()), new JobRunner() {
			@Override
			public void runBatchCommand(String command, String... arguments) {
				batchCalls.add(command + Arrays.asList(arguments));
			}
		});
		// The connector's address is the one the instance registered for itself.
		String url = TestApps.query("SELECT MNG_SVC_URL FROM BXM_RUNTIME_INSTANCE WHERE BXM_INSTANCE_ID = ?", container.getFrameworkInstanceId()).get(0);
		// The URL must point at the chosen loopback port, with a path starting /mgmt-.
		assertTrue(url, url.startsWith("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/mgmt-"));
		connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
		mbean = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName("bxm.test:type=Management"), ManagementMBean.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		container.stopManagement();
		container.clearDeployHome();
	}

	/**
	 * Names of the applications this instance has registered in BXM_RUNTIME_APP.
	 */
	private static List<String> registeredApps() throws Exception {
		return TestApps.query("SELECT BXM_APP_NM FROM BXM_RUNTIME_APP WHERE BXM_INSTANCE_ID = ?", container.getFrameworkInstanceId());
	}

	@Test
	public void a_deploysFromUrlAndFromDatabaseBlob() throws Exception {
		mbean.deployApplication("hello", par);
		assertEquals(Arrays.asList("hello"), mbean.getDeployedApplicationNames(null));
		ApplicationInfo info = mbean.getDeployedApplicationInfos(null).get(0);
		assertEquals(ApplicationStage.EMPLOYED, info.getStage());
		assertEquals(info.getUuid(), container.lookupApplication("hello").getUUID());
		assertEquals(Arrays.asList("hello"), registeredApps());
		// Deploy also registers the application's operations: two OP_NM rows under its UUID.
		assertEquals(2, TestApps.query("SELECT OP_NM FROM BXM_RUNTIME_SVC WHERE BXM_APP_ID = ?", info.getUuid()).size());

		try (Connection con = DriverManager.getConnection(BLOB_DB, "blob", "blob")) {
			con.createStatement().execute("CREATE TABLE APPS(NAME VARCHAR(20), ARCHIVE BLOB)");
			PreparedStatement st = con.prepareStatement("INSERT INTO APPS VALUES('hello', ?)");
			st.setBytes(1, Files.readAllBytes(new File(par.toURI()).toPath()));
			st.execute();
			// Deploys the same archive again, this time read from the BLOB column through a
			// Handler built from driver, URL, credentials and the ARCHIVE?SELECT string.
			mbean.deployApplication("hello", new Handler("org.h2.Driver", BLOB_DB, "blob", "blob", "ARCHIVE?SELECT ARCHIVE FROM APPS WHERE NAME = 'hello'"));
		}
		String redeployed = container.lookupApplication("hello").getUUID();
		// A redeploy produces a new UUID, which the registry check below looks up.
		assertNotEquals(info.getUuid(), redeployed);
		// The replaced version is retired: only the new one stays registered.
		assertEquals(Arrays.asList(redeployed), TestApps.query("SELECT BXM_APP_ID FROM BXM_RUNTIME_APP WHERE BXM_APP_NM = ?", "hello"));
		// Still two operation rows for the instance, so the replaced version's rows are removed
		// rather than added to.
		assertEquals(2, TestApps.query("SELECT OP_NM FROM BXM_RUNTIME_SVC WHERE BXM_INSTANCE_ID = ?", container.getFrameworkInstanceId()).size());
	}

	@Test
	public void b_predeployIsSeenOnlyFromItsClientsUntilSwitchedOrThrownAway() throws Exception {
		String running = container.lookupApplication("hello").getUUID();
		// 60000 is the session timeout, and the pattern limits the staged version to 10.1.*.*
		// clients; the call returns the staged names.
		assertArrayEquals(new String[] {"hello"}, mbean.predeployApplication("hello", par, 60000, "10.1.*.*"));
		// While staged, the application reports VALIDATING instead of EMPLOYED.
		assertEquals(ApplicationStage.VALIDATING, mbean.queryApplicationStage("hello"));
		assertEquals(Arrays.asList("hello"), mbean.getPredeployedApplicationNames(null));
		String staged = container.lookupApplication("hello", "10.1.2.3").getUUID();
		assertNotEquals(running, staged);
		// A client outside the pattern and a lookup without an address both still get the running
		// version.
		assertEquals(running, container.lookupApplication("hello", "10.2.0.1").getUUID());
		assertEquals(running, container.lookupApplication("hello").getUUID());

		// Throwing away restores the running version for matching clients and the EMPLOYED stage.
		mbean.throwawayPredeployedApplication(new String[] {"hello"});
		assertEquals(0, mbean.getPredeployedApplicationNames(null).size());
		assertEquals(running, container.lookupApplication("hello", "10.1.2.3").getUUID());
		assertEquals(ApplicationStage.EMPLOYED, mbean.queryApplicationStage("hello"));

		// The multi-application form takes parallel name and URL arrays and behaves like the
		// single call.
		assertArrayEquals(new String[] {"hello"}, mbean.predeployMultiApplications(new String[] {"hello"}, new URL[] {par}, 60000, "10.1.*.*"));
		staged = container.lookupApplication("hello", "10.1.2.3").getUUID();
		mbean.deployPredeployedApplication(new String[] {"hello"});
		assertEquals(0, mbean.getPredeployedApplicationNames(null).size());
		assertEquals(staged, container.lookupApplication("hello").getUUID());
		assertEquals(staged, container.lookupApplication("hello", "10.2.0.1").getUUID());
		// After the switch, only the staged UUID remains in the registry.
		assertEquals(Arrays.asList(staged), TestApps.query("SELECT BXM_APP_ID FROM BXM_RUNTIME_APP WHERE BXM_APP_NM = ?", "hello"));

		// a session left open past its timeout is swept and its staged version thrown away
		mbean.predeployApplication("hello", par, 200, "10.1.*.*");
		TestApps.waitUntil(5000, () -> mbean.getPredeployedApplicationNames(null).isEmpty());
		assertEquals(0, mbean.getPredeployedApplicationNames(null).size());
		assertEquals(staged, container.lookupApplication("hello", "10.1.2.3").getUUID());
		// the swept session is closed, so a new deploy session opens
		TestApps.waitUntil(5000, () -> {
			try {
				mbean.deployApplication("hello", par);
				return true;
			} catch (InvalidCommandException sessionStillOpen) {
				return false;
			}
		});
		assertNotEquals(staged, container.lookupApplication("hello").getUUID());
	}

	@Test
	public void c_undeploysAndNamesUnknownApplications() throws Exception {
		// Undeploy empties both the deployed list and the registry rows.
		mbean.undeployApplication("hello");
		assertEquals(0, mbean.getDeployedApplicationNames(null).size());
		assertEquals(0, registeredApps().size());
		try {
			container.lookupApplication("hello");
			fail();
		} catch (ApplicationNotFoundException expected) {
		}
		try {
			mbean.undeployApplication("hello");
			fail();
		} catch (InvalidCommandException e) {
			// A second undeploy of the same name reports APPLICATION_NOTFOUND as its response
			// code.
			assertEquals(CommandResponse.APPLICATION_NOTFOUND, e.getResponseCode());
		}
		try {
			// Switching a name with no open deploy session reports DEPLOY_SESSION_NOT_CREATED.
			mbean.deployPredeployedApplication(new String[] {"nosuch"});
			fail();
		} catch (InvalidCommandException e) {
			assertEquals(CommandResponse.DEPLOY_SESSION_NOT_CREATED, e.getResponseCode());
		}
		try {
			mbean.queryApplicationStage("nosuch");
			fail();
		} catch (ApplicationNotFoundException expected) {
		}
	}

	@Test
	public void d_clearsMessageAndControlParameterCaches() throws Exception {
		// Seeds one message and one control row for hello/HelloService/sayHello, with TRAN_LOCK 0.
		TestApps.sql("INSERT INTO BXM_COM_MSG(MSG_ID, LANG_CD, BASIC_MSG_CTT, DETAIL_MSG_CTT) VALUES('MGMT0001', 'en', 'old', 'old')");
		TestApps.sql("INSERT INTO BXM_SERVICE_CONTROL(APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, TRAN_LOCK, TRAN_AVAILABLE_BEGIN, TRAN_AVAILABLE_END,"
				+ " TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END) VALUES('hello', 'HelloService', 'sayHello', 0, '200001010000', '299912312359', '200001010000', '200001010000')");
		assertEquals("old", SystemMessageResolver.resolveMessage("MGMT0001", null, null, Locale.ENGLISH).getBasicMessage());
		assertFalse(lockOfSayHello());
		TestApps.sql("UPDATE BXM_COM_MSG SET BASIC_MSG_CTT = 'new'");
		TestApps.sql("UPDATE BXM_SERVICE_CONTROL SET TRAN_LOCK = 1");
		// After both tables are updated, the old text and the unlocked state are still returned,
		// so both come from caches rather than the tables.
		assertEquals("old", SystemMessageResolver.resolveMessage("MGMT0001", null, null, Locale.ENGLISH).getBasicMessage());
		assertFalse(lockOfSayHello());

		mbean.clearMessageSourceCache();
		// The control cache is cleared for a single operation, named by application, service and
		// operation.
		mbean.clearControlParameterCache("hello", "HelloService", "sayHello");
		assertEquals("new", SystemMessageResolver.resolveMessage("MGMT0001", null, null, Locale.ENGLISH).getBasicMessage());
		assertTrue(lockOfSayHello());
	}

	/**
	 * Builds new parameters for sayHello from the shared test data source on each call and returns
	 * their lock flag.
	 */
	private static boolean lockOfSayHello() {
		ExtendedControlParameters params = new ExtendedControlParameters();
		params.loadControlParameters(TestApps.dataSource(), "hello", "HelloService", "sayHello");
		return params.isTrLock();
	}

	@Test
	public void e_runsBatchCommandsOnTheGivenJobRunner() throws Exception {
		// The call crosses JMX and reaches the JobRunner passed to startManagement.
		mbean.runBatchCommand("job1", "a", "b");
		assertEquals(Arrays.asList("job1[a, b]"), batchCalls);
	}

	@Test
	public void z_stopManagementUnregistersTheInstance() throws Exception {
		// Deploy again, since c removed hello, so there is something to unregister.
		mbean.deployApplication("hello", par);
		assertEquals(1, registeredApps().size());
		// Stopping management must remove the instance row, its application rows and its operation
		// rows.
		container.stopManagement();
		assertEquals(0, TestApps.query("SELECT BXM_INSTANCE_ID FROM BXM_RUNTIME_INSTANCE WHERE BXM_INSTANCE_ID = ?", container.getFrameworkInstanceId()).size());
		assertEquals(0, registeredApps().size());
		assertEquals(0, TestApps.query("SELECT OP_NM FROM BXM_RUNTIME_SVC WHERE BXM_INSTANCE_ID = ?", container.getFrameworkInstanceId()).size());
		try {
			// Once the connector is gone, the proxy reports the failure as a runtime exception.
			mbean.getDeployedApplicationNames(null);
			fail("the connector still answers");
		} catch (RuntimeException expected) {
		}
	}
}
