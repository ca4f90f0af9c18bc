package bxm.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import bxm.instance.ApplicationNotFoundException;
import bxm.omm.root.IOmmObject;
import bxm.test.TestApps;

/** The one-shot call, which destroys its container and the async executor, and a container started after it. */
public class StandAloneContainerServiceExecutorTest {

	@Test(timeout = 60000)
	public void oneShotCallReturnsAcrossLoadersAndLeavesTheNextContainerWorking() throws Exception {
		File home = TestApps.home("run-ops");
		ApplicationContainer container = TestApps.start("configs/run-bundle.xml", home);
		// the caller's own copy of the application classes, as a test outside the container has
		ClassLoader caller = new URLClassLoader(new URL[] { new File(home, "run-ops/classes").toURI().toURL() }, getClass().getClassLoader());
		Class<?> type = caller.loadClass("run.ops.RunIo");
		IOmmObject in = (IOmmObject) type.newInstance();
		in.set("text", "one");
		Object out = StandAloneContainerServiceExecutor.execute(container, "run-ops", "OpsService", "echo", in, type);
		assertEquals(type, out.getClass());
		assertEquals("echo one", ((IOmmObject) out).get("text"));
		try {
			container.lookupApplication("run-ops");
			fail("the container is destroyed after the call");
		} catch (ApplicationNotFoundException expected) {
		}

		// the next container still runs async calls and cancels statements at their forced time-out
		container = TestApps.start("configs/run-bundle.xml", TestApps.home("run-ops"));
		ServiceCallTest.setUp();
		try {
			assertEquals("echo b / echo async", ServiceCallTest.call(container, "nested", "b", null));
			long start = System.currentTimeMillis();
			String query = ServiceCallTest.call(container, "overrun", "query", null);
			assertTrue(query, query.startsWith("JdbcSQLTimeoutException") && System.currentTimeMillis() - start < 5000);
		} finally {
			container.clearDeployHome();
		}
	}
}
