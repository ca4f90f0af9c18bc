/*
 * Deploys three applications, packs one of them into a .par archive, and checks both what their
 * bean contexts hold and what their services return. The container is started once for the class.
 * The first test reads loader-main's context directly and then calls it through ExampleHost. The
 * second test proves that beans also load from the archive alone.
 */
package bxm.context;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import bxm.app.LightweightApplicationContext;
import bxm.container.ApplicationContainer;
import bxm.test.TestApps;
import example.ExampleHost;

/** The bean container of deployed applications (a directory one referring to a shared one, and a .par one). */
public class SpringLightweightApplicationContextTest {

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		File home = TestApps.home("loader-shared", "loader-main", "loader-par");
		File par = new File(home, "loader-par");
		// Packs the loader-par directory into loader-par.par and then deletes the directory, so
		// the par test can pass only if beans are read from the archive.
		TestApps.par(par, new File(home, "loader-par.par"));
		FileSystemUtils.deleteRecursively(par);
		container = TestApps.start("configs/standalone.xml", home);
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	/**
	 * Builds a JSON request that names the application, service and operation, with a fixed Msg
	 * text of x; the arguments are concatenated unescaped, so they must not contain quotes.
	 */
	private static String call(String app, String service, String operation) throws Exception {
		return ExampleHost.handle(container, "{\"header\":{\"application\":\"" + app + "\",\"service\":\"" + service
				+ "\",\"operation\":\"" + operation + "\"},\"Msg\":{\"text\":\"x\"}}");
	}

	@Test
	public void annotatedClassesAreBeansFoundFromServiceCode() throws Exception {
		LightweightApplicationContext ctx = container.lookupApplication("loader-main").getLightweightApplicationContext();
		assertTrue(ctx.containsBean("MainService") && ctx.containsBean("mainBean"));
		// Looking the bean up by name and by its registered type must return the same instance.
		assertSame(ctx.getBean("mainBean"), ctx.getBean(ctx.getType("mainBean")));
		// MainDao is resolved through the application's own class loader, and exactly one bean
		// name must match that type.
		assertTrue(ctx.getBeanNamesForType(ctx.getClassLoaderRef().getClassLoader().loadClass("loader.main.MainDao")).length == 1);
		// by name, by type, and the shared application's bean through the parent context
		String response = call("loader-main", "MainService", "beans");
		assertTrue(response, response.contains("\"text\" : \"bean,dao,shared,x\""));
		// The parent link is one-way: the shared application's context must not see a bean of the
		// application that refers to it.
		assertFalse(container.lookupApplication("loader-shared").getLightweightApplicationContext().containsBean("mainBean"));
	}

	/** A .par application's beans are found in the archive. */
	@Test
	public void parApplicationBeansAreFound() throws Exception {
		String response = call("loader-par", "ParService", "echo");
		assertTrue(response, response.contains("\"text\" : \"par,x\""));
	}
}
