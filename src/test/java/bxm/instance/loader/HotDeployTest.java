/*
 * Checks that a container looked up by name from a HOT auto-deploy configuration rescans its
 * application home. start fills a copy of loader-hot.xml with the home path and scan interval,
 * then looks the container up through a new loader. assertRedeployed touches files in that home
 * and watches whether lookupApplication hands back a different Application. release frees the
 * container named loader-hot after each test.
 */
package bxm.instance.loader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import bxm.app.Application;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.FrameworkInstanceApplicationContainer;
import bxm.instance.InvalidCommandException;
import bxm.test.TestApps;

/** A container shared by name (not stand-alone) in HOT auto-deploy mode rescans its application home. */
public class HotDeployTest {

	/**
	 * Set only by start; release dereferences it, so every test must call start before it ends.
	 */
	private ApplicationContainerLoader loader;

	@After
	public void release() {
		loader.releaseApplicationContainer("loader-hot");
	}

	private ApplicationContainer start(File home, String interval) throws Exception {
		// @HOME@ and @INTERVAL@ are replaced as plain text, so interval arrives as a string such
		// as "5000".
		String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/configs/loader-hot.xml")), "UTF-8")
				.replace("@HOME@", home.getAbsolutePath()).replace("@INTERVAL@", interval);
		File config = File.createTempFile("loader-hot", ".xml");
		Files.write(config.toPath(), xml.getBytes("UTF-8"));
		// Each loader gets its own fresh temporary deploy directory.
		loader = new ApplicationContainerLoader(Files.createTempDirectory("deploy").toString());
		return loader.lookupApplicationContainer(null, config.toURI().toURL());
	}

	/** Waits until the application is replaced after its descriptor changed; a class file alone changes nothing. */
	private static void assertRedeployed(ApplicationContainer container, File home, long maxMillis) throws Exception {
		Application first = container.lookupApplication("loader-main");
		// A timestamp a minute ahead makes the class file look newer than at deploy time. Because
		// the same instance must still be returned after a full wait, a class change alone must
		// not trigger redeploy.
		new File(home, "loader-main/classes/loader/main/MainBean.class").setLastModified(System.currentTimeMillis() + 60000);
		Thread.sleep(maxMillis);
		assertSame(first, container.lookupApplication("loader-main"));
		// Touching the descriptor is what must cause the replacement.
		new File(home, "loader-main/META-INF/bxm-application.xml").setLastModified(System.currentTimeMillis() + 60000);
		TestApps.waitUntil(maxMillis, () -> container.lookupApplication("loader-main") != first);
		assertNotSame(first, container.lookupApplication("loader-main"));
		// The new instance must still resolve sharedBean, which the main application gets through
		// loader-shared.
		assertNotNull(container.lookupApplication("loader-main").getLightweightApplicationContext().getBean("sharedBean"));
	}

	@Test
	public void redeploysOnItsInterval() throws Exception {
		File home = TestApps.home("loader-shared", "loader-main");
		ApplicationContainer container = start(home, "5000");
		assertRedeployed(container, home, 6000);
		// Manual undeploy must be refused with InvalidCommandException while auto-deploy is on;
		// reaching the catch is the pass.
		try {
			((FrameworkInstanceApplicationContainer) container).undeployApplication("loader-main");
			fail("undeploy refused in auto-deploy mode");
		} catch (InvalidCommandException e) {
		}
	}

	@Test
	public void redeploysOnACronExpression() throws Exception {
		File home = TestApps.home("loader-shared", "loader-main");
		// Interval 4000 with a 2500 ms budget: the unchanged check sleeps 2500 ms, and the
		// descriptor change then gets at most another 2500 ms.
		assertRedeployed(start(home, "4000"), home, 2500);
	}
}
