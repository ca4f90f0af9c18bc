/*
 * Runs the deferred-service executor against two processor classes whose records come from static
 * in-memory queues, and counts each processing run. Journal's public constructor binds an instance
 * to Journal's static queue and counter, while Ledger passes its own pair, so the two classes are
 * counted separately. The first test feeds both queues and waits for the counts. It then checks
 * that the runDeferred bean's thread parks, and that it handles newly inserted journal rows only
 * after the kick operation. The second test runs main in a child JVM that destroys the container
 * while slow records are still pending, then inspects that JVM's output.
 */
package bxm.deferred;

import static bxm.container.ServiceCallTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.Test;

import bxm.container.ApplicationContainer;
import bxm.omm.root.IOmmObject;
import bxm.test.TestApps;

/**
 * The deferred services of configs/run-deferred.xml: the application bean runDeferred, woken by
 * DeferredServiceExecutor.executeDeferredService, and the processor classes Journal and Ledger under the
 * reserved application name.
 */
public class DeferredServiceTest {

	/** Hands out the pending texts as records; each run counts one. */
	public static class Journal extends AbstractDeferredProcessor<Object> {

		/**
		 * Texts waiting to be handed out; every Journal built by the public constructor shares
		 * this queue, while Ledger has its own.
		 */
		static final Queue<String> pending = new ConcurrentLinkedQueue<String>();

		/**
		 * Number of deferredProcess calls made by instances built through the public constructor.
		 */
		static final AtomicInteger processed = new AtomicInteger();

		/**
		 * Milliseconds that each deferredProcess call sleeps; it is volatile because main sets it
		 * on one thread while worker threads read it.
		 */
		static volatile long delay;

		private final Queue<String> queue;

		private final AtomicInteger runs;

		public Journal() {
			this(pending, processed);
		}

		Journal(Queue<String> queue, AtomicInteger runs) {
			this.queue = queue;
			this.runs = runs;
		}

		/**
		 * Polls up to count texts and returns one placeholder header per text polled; the texts
		 * themselves are discarded, and every argument except count is ignored, so an empty queue
		 * yields an empty list.
		 */
		public List<IOmmObject> getDataSetToProcess(String node, String container, String context, String app, String bean, long minbeginIdx,
				int count) {
			List<IOmmObject> records = new ArrayList<IOmmObject>();
			// The size check comes first, so once count is reached no further text is polled and
			// lost.
			while (records.size() < count && queue.poll() != null) {
				records.add(new bxm.request.ExtendedBxmSystemHeader());
			}
			return records;
		}

		public boolean deferredProcess(DataSource dataSource) throws Exception {
			Thread.sleep(delay);
			// The datasource suffix is printed only when one was passed; the exit test searches
			// the child's log for it.
			System.out.println("processed " + runs.incrementAndGet() + (dataSource != null ? " with the instance datasource" : ""));
			return true;
		}

		public List<Object> getDeferredMainInfo() {
			return null;
		}
	}

	/** A second processor class under the reserved application name, with its own records. */
	public static class Ledger extends Journal {

		static final Queue<String> pending = new ConcurrentLinkedQueue<String>();

		static final AtomicInteger processed = new AtomicInteger();

		public Ledger() {
			super(pending, processed);
		}
	}

	/**
	 * Finds a live thread by its exact name and returns its state, or null when no such thread
	 * exists yet.
	 */
	private static Thread.State state(String threadName) {
		for (Thread th : Thread.getAllStackTraces().keySet()) {
			if (th.getName().equals(threadName)) return th.getState();
		}
		return null;
	}

	@Test
	public void processorsProcessTheRecordsTheyReturn() throws Exception {
		TestApps.sql("CREATE TABLE RUN_LOG (TXT VARCHAR(40))");
		TestApps.sql("CREATE TABLE RUN_JOURNAL (ID INT, TXT VARCHAR(40), DONE INT)");
		ApplicationContainer container = TestApps.start("configs/run-deferred.xml", TestApps.home("run-ops"));
		try {
			// each configured class takes its own records
			for (int i = 0; i < 5; i++) {
				Journal.pending.add("r" + i);
			}
			Ledger.pending.add("l0");
			Ledger.pending.add("l1");
			// After waiting for both totals, the equality checks show that no record was processed
			// twice.
			TestApps.waitUntil(5000, () -> Journal.processed.get() >= 5 && Ledger.processed.get() >= 2);
			assertEquals(5, Journal.processed.get());
			assertEquals(2, Ledger.processed.get());

			// the application's bean, parked after an empty fetch until woken
			TestApps.waitUntil(5000, () -> state("run-ops_runDeferred") == Thread.State.WAITING);
			assertEquals(Thread.State.WAITING, state("run-ops_runDeferred"));
			TestApps.sql("INSERT INTO RUN_JOURNAL VALUES (1, 'j1', 0)");
			TestApps.sql("INSERT INTO RUN_JOURNAL VALUES (2, 'j2', 0)");
			// Half a second with the rows present but RUN_LOG still empty shows that the parked
			// thread is not polling on its own.
			Thread.sleep(500);
			assertEquals(Collections.emptyList(), TestApps.query("SELECT TXT FROM RUN_LOG"));
			assertEquals("k", call(container, "kick", "k", null));
			TestApps.waitUntil(5000, () -> TestApps.query("SELECT TXT FROM RUN_LOG").size() >= 2);
			assertEquals(Arrays.asList("j1", "j2"), TestApps.query("SELECT TXT FROM RUN_LOG ORDER BY TXT"));
		} finally {
			container.clearDeployHome();
		}
	}

	/** Run in its own JVM by the test below: queues slow records, destroys the container and exits. */
	public static void main(String[] args) throws Exception {
		// Uses a fresh temporary home so the child JVM deploys nothing from the test's application
		// directories.
		ApplicationContainer container = TestApps.start("configs/run-deferred.xml", Files.createTempDirectory("home").toFile());
		Journal.delay = 300;
		for (int i = 0; i < 4; i++) {
			Journal.pending.add("r" + i);
		}
		// Waits only until every text has left the queue; at 300 ms per record, some records are
		// still queued or running when the container is destroyed.
		while (!Journal.pending.isEmpty()) {
			Thread.sleep(20);
		}
		container.clearDeployHome();
		System.out.println("exit after " + Journal.processed.get());
		System.exit(0);
	}

	@Test
	public void queuedAndRunningRecordsAreProcessedAtExit() throws Exception {
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				DeferredServiceTest.class.getName()).redirectErrorStream(true).start();
		// The \A delimiter makes the whole output one token, so this call blocks until the child
		// closes its output.
		String log = new Scanner(child.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(log, 0, child.waitFor());
		// PROCESSING_QUEUED_AND_RUNNING_TASK: what was queued at exit still ran
		int exit = log.indexOf("exit after ");
		// "exit after " is 11 characters, so charAt(exit + 11) is the first digit of the count; a
		// digit below 4 means fewer than four runs were done at destroy time, yet "processed 4"
		// appears later in the log.
		assertTrue(log, exit > 0 && log.charAt(exit + 11) < '4' && log.indexOf("processed 4 with the instance datasource", exit) > 0);
	}
}
