/*
 * Starts bxm.Main in a child JVM, using this classpath and the example config, and reads its
 * merged output until the running line appears. The test then sends SIGTERM and checks the exit
 * status and the destroy message. A second test round-trips a value through Main.Encrypt under one
 * key, then requires decryption under another key to fail.
 */
package bxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import bxm.test.TestApps;

/** The start command: bxm.Main on the README example, stopped as a user stops it. */
public class MainTest {

	@Test
	public void startsTheExampleAndStopsCleanly() throws Exception {
		File home = TestApps.home("hello");
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "bxm.Main", "example/bxm-instance.xml", home.getPath())
				.redirectErrorStream(true).start();
		StringBuilder log = new StringBuilder();
		BufferedReader out = new BufferedReader(new InputStreamReader(main.getInputStream(), "UTF-8"));
		// Reading stops at the first line containing "is running", and that line is not logged. If
		// the stream ends first, the assertion below shows what was read.
		for (String line; (line = out.readLine()) != null && !line.contains("is running");) {
			log.append(line).append('\n');
		}
		assertTrue(log.toString(), log.toString().contains("application [hello] is deployed with services [HelloService]"));

		new ProcessBuilder("kill", "-TERM", String.valueOf(main.pid())).start().waitFor(); // the shutdown hook releases the container
		// The output is drained to end of stream before waiting, so the child cannot block on a
		// full pipe. This also collects the shutdown messages.
		for (String line; (line = out.readLine()) != null;) {
			log.append(line).append('\n');
		}
		assertTrue(main.waitFor(30, TimeUnit.SECONDS));
		// 143 is 128 plus SIGTERM's signal number 15. It is the status a JVM exits with when ended
		// by that signal.
		assertEquals(143, main.exitValue());
		assertTrue(log.toString(), log.toString().contains("[hello] application context is destroyed"));
	}

	@Test
	public void encryptedPasswordsDecryptWithTheSameKeyOnly() {
		System.setProperty("bxm.encrypt.key", "first key");
		String value = Main.Encrypt.encrypt("secret");
		assertEquals("secret", Main.Encrypt.decrypt(value));
		System.setProperty("bxm.encrypt.key", "second key");
		// Decryption must throw IllegalStateException; if it returns normally, the test fails.
		try {
			Main.Encrypt.decrypt(value);
			throw new AssertionError("decrypted with another key");
		} catch (IllegalStateException expected) {
		}
	}
}
