/*
 * Starts a run-ops container and calls OpsService operations through ServiceExecutor. Each
 * ResolvedRequest is built from the container's header class and an input loaded by the
 * application's class loader. call() turns a success into the output text and a failure into the
 * cause's simple name plus the header's message code and first message, so tests compare single
 * strings. setUp, call and instance take no state from this class beyond their arguments, so the
 * stand-alone test reuses them on its own container.
 */
package bxm.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.app.Application;
import bxm.instance.FrameworkInstance;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.test.TestApps;

/** Calls made from service code: nested, asynchronous, and operations past their time-outs. */
public class ServiceCallTest {

	/** Creates the table the operations write, and a forced time-out of 300 ms for overrun. */
	static void setUp() throws Exception {
		TestApps.sql("CREATE TABLE RUN_LOG (TXT VARCHAR(40))");
		// Lock 0 and a wide availability window leave the forced time-out of 300 as the only
		// control on overrun.
		TestApps.sql("INSERT INTO BXM_SERVICE_CONTROL (APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, TRAN_LOCK, TRAN_AVAILABLE_BEGIN, TRAN_AVAILABLE_END,"
				+ " TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END, FRCD_TIMEOUT) VALUES ('run-ops', 'OpsService', 'overrun', 0, '200001010000', '299912312359',"
				+ " '299912312359', '299912312359', 300)");
	}

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		container = TestApps.start("configs/run-bundle.xml", TestApps.home("run-ops"));
		setUp();
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	/** Runs OpsService.operation: its text, or the failure's cause and the header's message code and first message. */
	public static String call(ApplicationContainer container, String operation, String text, Integer millis) throws Exception {
		Application app = container.lookupApplication("run-ops");
		// The header class is named by the container and made by reflection; it must implement
		// both IOmmObject and ContextHeader.
		IOmmObject header = (IOmmObject) Class.forName(container.getRequestHeaderClassName()).newInstance();
		header.set("application", "run-ops");
		header.set("service", "OpsService");
		header.set("operation", operation);
		header.set("sysTypFlag", container.getSystemMode());
		((ContextHeader) header).setRemoteAddr("127.0.0.1");
		// Loaded through the application's class loader, so the input is the type the operation
		// declares.
		IOmmObject in = (IOmmObject) app.getClassLoaderRef().getClassLoader().loadClass("run.ops.RunIo").newInstance();
		in.set("text", text);
		in.set("millis", millis);
		try {
			IOmmObject out = ServiceExecutor.execute(container, new ResolvedRequest(app, app.lookupService("OpsService"),
					app.lookupServiceOperation("OpsService", operation), (ContextHeader) header, in, RequestTrace.MessageType.OBJ));
			return (String) out.get("text");
		} catch (Exception e) {
			ContextHeader h = (ContextHeader) header;
			// Reads the header that was passed in, which execution filled with the message code
			// and messages.
			return e.getCause().getClass().getSimpleName() + " " + h.getMessageCode() + " " + h.getMessages().get(0);
		}
	}

	/** The framework instance behind a container. */
	public static FrameworkInstance instance(ApplicationContainer container) {
		// The cast holds only for containers of that class.
		return ((FrameworkInstanceApplicationContainer) container).getFrameworkInstance();
	}

	@Test
	public void nestedAndAsynchronousCallsReturnTheirResults() throws Exception {
		assertEquals("echo a / echo async", call(container, "nested", "a", null));
		// The asynchronous write can land after the call returns, so the test polls for up to 5 s.
		TestApps.waitUntil(5000, () -> !TestApps.query("SELECT TXT FROM RUN_LOG WHERE TXT = 'a'").isEmpty());
		assertEquals(Arrays.asList("a"), TestApps.query("SELECT TXT FROM RUN_LOG WHERE TXT = 'a'"));
		// waiting less than the async call takes
		String late = call(container, "late", "x", Integer.valueOf(200));
		assertTrue(late, late.startsWith("ResourceTimedOutException"));
	}

	@Test(timeout = 60000)
	public void operationsPastTheirForcedTimeoutAreStopped() throws Exception {
		long start = System.currentTimeMillis();
		String polled = call(container, "overrun", "poll", null);
		// Message code BXME30006 marks a forced time-out, and at least the 300 ms deadline must
		// have elapsed.
		assertTrue(polled, polled.startsWith("ServiceOperationTimedOutException BXME30006"));
		assertTrue(System.currentTimeMillis() - start >= 300);
		// the polling thread cancels the registered statement at the deadline
		start = System.currentTimeMillis();
		String query = call(container, "overrun", "query", null);
		assertTrue(query, query.startsWith("JdbcSQLTimeoutException"));
		// Cancelling the statement ends the query well within 5 s.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
