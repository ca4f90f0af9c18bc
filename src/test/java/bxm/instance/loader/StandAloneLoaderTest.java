/*
 * Exercises one stand-alone instance, started once for the class, whose home holds loader-shared
 * and loader-main as directories and loader-par only as a packed .par file. All tests share the
 * static container and instance, and each test that changes deployment leaves the applications
 * deployed again, which the lookups in the other tests need. predeploy stages the .par for clients
 * in 10.9.*.* through a deploy session. The predeploy test then either switches that staged
 * version in or throws it away.
 */
package bxm.instance.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import bxm.app.Application;
import bxm.container.FrameworkInstanceApplicationContainer;
import bxm.container.ServiceCallTest;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.FrameworkInstance;
import bxm.instance.InvalidCommandException;
import bxm.instance.management.deployment.DeploySession;
import bxm.instance.management.deployment.DeploySessionManager;
import bxm.test.TestApps;

/** A stand-alone (TEPID) instance: a directory and a .par application, a shared one referenced by another. */
public class StandAloneLoaderTest {

	/**
	 * Built by TestApps.home from the three application directories; redeploys of the shared
	 * application read from it again.
	 */
	private static File home;

	/**
	 * The packed form of loader-par. It is kept for the class so tests can deploy it again after
	 * undeploying.
	 */
	private static File par;

	private static FrameworkInstanceApplicationContainer container;

	private static FrameworkInstance instance;

	@BeforeClass
	public static void start() throws Exception {
		home = TestApps.home("loader-shared", "loader-main", "loader-par");
		File dir = new File(home, "loader-par");
		par = TestApps.par(dir, new File(home, "loader-par.par"));
		// Removing the directory leaves only the .par in the home, so the startup deployment must
		// come from the archive.
		FileSystemUtils.deleteRecursively(dir);
		container = (FrameworkInstanceApplicationContainer) TestApps.start("configs/standalone.xml", home);
		instance = ServiceCallTest.instance(container);
	}

	@AfterClass
	public static void stop() {
		// Removes the deployed files once every test has run.
		container.clearDeployHome();
	}

	@Test
	public void deploysDirectoryAndParApplicationsOfTheHome() throws Exception {
		List<String> names = Arrays.asList(container.getDeployedApplicationNames());
		// containsAll rather than equality, so other applications in the listing don't fail the
		// check.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("loader-shared", "loader-main", "loader-par")));
		assertNotNull(container.lookupApplication("loader-main").lookupService("MainService").lookupOperation("beans"));
		assertNotNull(container.lookupApplication("loader-par").lookupService("ParService").lookupOperation("echo"));
		// The class-loader dump must mention every application, packed and unpacked.
		String dump = container.dumpClassLoaderStatus().toString();
		assertTrue(dump, dump.contains("loader-main") && dump.contains("loader-par") && dump.contains("loader-shared"));
	}

	@Test
	public void deploysAndUndeploysByName() throws Exception {
		Application old = container.lookupApplication("loader-par");
		container.undeployApplication("loader-par");
		// Undeploy closes the old application's context, not just its registration.
		assertFalse(old.getLightweightApplicationContext().isActive());
		try {
			container.lookupApplication("loader-par");
			fail("undeployed");
		} catch (ApplicationNotFoundException e) {
		}
		// Deploying the same .par again restores loader-par for the tests that follow.
		container.deployApplication("loader-par", par);
		assertNotNull(container.lookupApplication("loader-par").lookupService("ParService"));
		try {
			// The name given must match the one in the archive's descriptor, otherwise
			// InvalidCommandException.
			container.deployApplication("other-name", par);
			fail("name differs from the descriptor");
		} catch (InvalidCommandException e) {
		}
	}

	@Test
	public void redeployOfASharedApplicationReloadsTheApplicationReferringToIt() throws Exception {
		Application main = container.lookupApplication("loader-main");
		Application shared = container.lookupApplication("loader-shared");
		// Redeploy the shared application from its directory in the home.
		container.deployApplication("loader-shared", new File(home, "loader-shared"));
		Application newShared = container.lookupApplication("loader-shared");
		Application newMain = container.lookupApplication("loader-main");
		assertNotSame(shared, newShared);
		// loader-main is replaced too, because it references the shared application; both old
		// contexts must end up inactive.
		assertNotSame(main, newMain);
		assertFalse(main.getLightweightApplicationContext().isActive());
		assertFalse(shared.getLightweightApplicationContext().isActive());
		// the referring application's context finds the new shared bean through its parent
		assertSame(newShared.getClassLoaderRef().getClassLoader(),
				newMain.getLightweightApplicationContext().getBean("sharedBean").getClass().getClassLoader());
	}

	@Test
	public void predeploysForAClientAddressThenDeploysOrThrowsAway() throws Exception {
		Application deployed = container.lookupApplication("loader-par");
		predeploy();
		Application staged = container.lookupApplication("loader-par", "10.9.0.1");
		assertNotSame(deployed, staged);
		assertSame(deployed, container.lookupApplication("loader-par", "127.0.0.1"));
		assertEquals(Arrays.asList("loader-par"), Arrays.asList(instance.getPredeployedApplicationNames()));

		// Switching makes the staged version the one every client sees, and the previous one is
		// deactivated.
		instance.deployPredeployedAppliation(new String[] {"loader-par"});
		assertSame(staged, container.lookupApplication("loader-par"));
		assertFalse(deployed.getLightweightApplicationContext().isActive());

		predeploy();
		Application thrown = container.lookupApplication("loader-par", "10.9.0.1");
		assertNotSame(staged, thrown);
		instance.throwawayPredeployedApplication(Collections.<String>emptySet(), new String[] {"loader-par"});
		assertSame(staged, container.lookupApplication("loader-par", "10.9.0.1"));
		assertFalse(thrown.getLightweightApplicationContext().isActive());
		assertTrue(staged.getLightweightApplicationContext().isActive());
	}

	/** Predeploys the .par for 10.9.*.* with a deploy session, created as InstanceManager creates one. */
	private static void predeploy() throws Exception {
		// The session is created from the .par URL, and its resource file for the name is what
		// gets predeployed.
		DeploySession session = DeploySessionManager.newInstance().createDeploySession("loader-par", par.toURI().toURL());
		instance.predeployApplication(session, "loader-par", session.getResourceFile("loader-par"), "10.9.*.*");
	}
}
