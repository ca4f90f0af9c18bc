/*
 * Checks the README example end to end: builds a home holding the hello application, starts a
 * container from example/bxm-instance.xml, and sends JSON through ExampleHost.handle. The
 * assertions match substrings of the returned response text, for both a defined operation and an
 * undefined one.
 */
package example;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.test.TestApps;

/** The README example: its instance configuration, its application and its host class. */
public class ExampleHostTest {

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		// hello is not under src/test/resources/apps, so TestApps.home falls back to
		// example/app-home.
		File home = TestApps.home("hello");
		container = ApplicationContainerLoader.createStandAloneApplicationContainer(
				new File("example/bxm-instance.xml").toURI().toURL(), home.toURI().toURL());
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	private static String request(String operation) throws Exception {
		return ExampleHost.handle(container, "{\"header\":{\"application\":\"hello\",\"service\":\"HelloService\",\"operation\":\""
				+ operation + "\"},\"HelloIn\":{\"name\":\"world\"}}");
	}

	@Test
	public void answersEachOperation() throws Exception {
		// The expected text depends on the response's "key" : "value" spacing, so a change of JSON
		// formatting breaks these checks.
		assertTrue(request("sayHello").contains("\"greeting\" : \"Hello, world\""));
		assertTrue(request("greetTwice").contains("\"greeting\" : \"Hello, world / Hello, world\""));
	}

	@Test
	public void resolvesTheErrorOfAnUnknownOperation() throws Exception {
		// An unknown operation comes back as an error response with code BXME30004 rather than as
		// an exception.
		String response = request("noSuchOperation");
		assertTrue(response, response.contains("\"msgCd\" : \"BXME30004\""));
		assertTrue(response, response.contains("Operation [noSuchOperation] of service [HelloService] is not defined."));
	}
}
