/*
 * Starts the run-ops application under two configurations and calls its fail operation, comparing
 * the header text built from message RUNE0001. With run-ops.xml the text comes from the
 * BXM_COM_MSG table and stays cached until the instance's message cache is cleared. With
 * run-bundle.xml it comes from a properties file that is read again once it changes. Each test
 * removes its deploy home in finally, and the bundle test also writes the file's original bytes
 * back.
 */
package bxm.instance.message;

import static bxm.container.ServiceCallTest.call;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Locale;

import org.junit.Test;

import bxm.container.ApplicationContainer;
import bxm.container.ServiceCallTest;
import bxm.test.TestApps;

/** An operation's error code resolved into the header's text by the configured message source. */
public class MessageSourceTest {

	/**
	 * Both configurations deploy the same run-ops home; only the message source differs.
	 */
	private static ApplicationContainer start(String config) throws Exception {
		return TestApps.start(config, TestApps.home("run-ops"));
	}

	@Test
	public void textComesFromTheTableAndIsCachedUntilCleared() throws Exception {
		ApplicationContainer table = start("configs/run-ops.xml");
		try {
			// The language column takes the default locale's language, so the lookup made for that
			// locale finds this row.
			TestApps.sql("INSERT INTO BXM_COM_MSG VALUES ('RUNE0001', ?, NULL, 'Table says [{0}] failed.', 'from the table', 'E')",
					Locale.getDefault().getLanguage());
			assertEquals("ApplicationException RUNE0001 Table says [a] failed.", call(table, "fail", "a", null));
			TestApps.sql("UPDATE BXM_COM_MSG SET BASIC_MSG_CTT = 'Changed [{0}].' WHERE MSG_ID = 'RUNE0001'");
			// The table already says Changed, yet the old text comes back: it is served from the
			// cache.
			assertEquals("ApplicationException RUNE0001 Table says [b] failed.", call(table, "fail", "b", null));
			// Clearing the cache through the framework instance makes the next call read the
			// table.
			ServiceCallTest.instance(table).clearMessageSourceCache();
			assertEquals("ApplicationException RUNE0001 Changed [c].", call(table, "fail", "c", null));
		} finally {
			table.clearDeployHome();
		}
	}

	@Test
	public void textComesFromTheBundleAndFollowsItsChanges() throws Exception {
		ApplicationContainer bundle = start("configs/run-bundle.xml");
		Path file = Paths.get(getClass().getClassLoader().getResource("configs/run-messages.properties").toURI());
		byte[] original = Files.readAllBytes(file);
		try {
			assertEquals("ApplicationException RUNE0001 Bundle says [a] failed.", call(bundle, "fail", "a", null));
			// cache-seconds="0": a changed file is read again
			Files.write(file, "RUNE0001=Run failed\nRUNE0001.basicmessage=Changed [{0}].".getBytes("UTF-8"));
			// The modification time is pushed a minute ahead so the rewritten file counts as newer
			// than the one last read.
			Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60000));
			assertEquals("ApplicationException RUNE0001 Changed [b].", call(bundle, "fail", "b", null));
		} finally {
			// Puts the original bytes back so the resource matches what other runs expect.
			Files.write(file, original);
			bundle.clearDeployHome();
		}
	}
}
