/*
 * Checks the scheduling triggers in two ways. The first test runs them live: it starts two
 * registrars on named thread factories and counts the runs of tasks that throw, that destroy their
 * own registrar, or that release a latch on cron firings. The second test asks CronTrigger and
 * PeriodicTrigger for next run times, from fixed instants that at() builds. The live test shows
 * that destroy() stops further runs by sampling the counters before and after short sleeps.
 */
package bxm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import bxm.common.event.scheduling.CronTrigger;
import bxm.common.event.scheduling.PeriodicTrigger;
import bxm.common.event.scheduling.ScheduledTaskRegistrar;
import bxm.common.util.concurrent.NamedExecutors;

/** The triggers of the application loader's re-scan and of the instance registration retry, fired by ScheduledTaskRegistrar. */
public class SchedulingTest {

	/**
	 * Converts a local wall-clock time in January of a fixed year to epoch millis through the
	 * system default zone, so the expected values below are local times.
	 */
	private static long at(int day, int hour, int minute, int second) {
		return LocalDateTime.of(2030, 1, day, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void registrarFiresTriggersUntilDestroyed() throws Exception {
		final ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
		// Counts runs of the task that throws on its first run only.
		final AtomicInteger failing = new AtomicInteger();
		// Counts runs of the task that destroys its own registrar on its second run.
		final AtomicInteger selfStopping = new AtomicInteger();
		// Released after two cron firings.
		final CountDownLatch cron = new CountDownLatch(2);
		// One-element array, so the anonymous task can hand the name of its thread back to the
		// test method.
		final String[] thread = new String[1];
		// a task that threw is scheduled again
		registrar.addTriggerTask(new Runnable() {
			public void run() {
				// Only run 1 throws, so a count above 5 can only come from runs scheduled after
				// the failure. With a 30 ms period, the wait of up to 4 s for the cron latch
				// leaves room for many more.
				if (failing.incrementAndGet() == 1) {
					throw new IllegalStateException("t1");
				}
			}
		}, new PeriodicTrigger(30));
		// the registration retry destroys its registrar from inside the task: no further run
		final ScheduledTaskRegistrar retry = new ScheduledTaskRegistrar();
		retry.addTriggerTask(new Runnable() {
			public void run() {
				if (selfStopping.incrementAndGet() == 2) {
					retry.destroy();
				}
			}
		}, new PeriodicTrigger(30));
		registrar.addTriggerTask(new Runnable() {
			public void run() {
				thread[0] = Thread.currentThread().getName();
				cron.countDown();
			}
		}, new CronTrigger("* * * * * ?"));
		// The cron task is expected to run on "T1Loader-1", the first thread this factory names.
		registrar.start(NamedExecutors.namedPrivilegedThreadFactory("T1Loader"));
		retry.start(NamedExecutors.namedPrivilegedThreadFactory("T1Retry"));

		// Two firings of an every-second cron can take up to about two seconds, so 4 s leaves a
		// margin.
		assertTrue("cron trigger fired twice", cron.await(4, TimeUnit.SECONDS));
		registrar.destroy();
		// Lets a run already in progress finish before the count is sampled.
		Thread.sleep(100);
		int afterDestroy = failing.get();
		assertTrue(afterDestroy > 5);
		assertEquals("T1Loader-1", thread[0]);
		// 200 ms is more than six 30 ms periods, so an unchanged count shows that no run happened
		// after destroy.
		Thread.sleep(200);
		assertEquals(afterDestroy, failing.get());
		// Exactly two: the destroy inside run 2 kept a third run from happening, although the
		// retry registrar stayed alive for seconds.
		assertEquals(2, selfStopping.get());
	}

	@Test
	public void triggersComputeTheNextRun() {
		long sat = at(5, 10, 15, 30); // Saturday 2030-01-05 10:15:30
		// A lastExecution of -1 means no previous run. The next second-zero after 10:15:30 is
		// 10:16:00.
		assertEquals(at(5, 10, 16, 0), new CronTrigger("0 * * * * ?").nextExecutionTime(-1, sat));
		// "0/15" in minutes gives 0, 15, 30 and 45, so the next one after 10:15:30 is 10:30:00.
		assertEquals(at(5, 10, 30, 0), new CronTrigger("0 0/15 * * * ?").nextExecutionTime(sat, sat));
		// A weekday noon, asked on a Saturday, skips the weekend to Monday the 7th.
		assertEquals(at(7, 12, 0, 0), new CronTrigger("0 0 12 ? * MON-FRI").nextExecutionTime(-1, sat));
		// A five-field expression is accepted too: 02:30 on the next day.
		assertEquals(at(6, 2, 30, 0), new CronTrigger("30 2 * * *").nextExecutionTime(-1, sat));
		// Midnight has already passed on the 5th, and the 6th is a Sunday, which the 0 in "0,6"
		// covers.
		assertEquals(at(6, 0, 0, 0), new CronTrigger("0 0 0 * * 0,6").nextExecutionTime(-1, sat));
		// February 30 never exists, so -1 comes back as "no next time".
		assertEquals(-1, new CronTrigger("0 0 0 30 2 *").nextExecutionTime(-1, sat));
		// Too few fields, minute 60, an unknown day name and a reversed range must each fail in
		// the constructor.
		for (String bad : new String[] { "* * *", "0 60 * * * ?", "0 0 12 * * XYZ", "0 5-1 * * * ?" }) {
			try {
				new CronTrigger(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}

		// InstanceRegistrationListener's retry: first after 300000 ms, then 5 minutes after each completion
		PeriodicTrigger retry = new PeriodicTrigger(5L, 300000L, TimeUnit.MINUTES);
		long now = System.currentTimeMillis();
		// With no previous run, the first time is the initial delay of 300000 ms from now. The 10
		// s window allows for the time between reading now and this call.
		long first = retry.nextExecutionTime(-1, -1);
		assertTrue(first >= now + 300000 && first < now + 310000);
		// Later runs count the 5-minute period (300000 ms) from the completion time passed in, not
		// from the scheduled time. A trigger without an initial delay puts its first run one
		// period after now.
		assertEquals(sat + 300000, retry.nextExecutionTime(first, sat));
		// without an initial delay the first run comes one period after start
		assertTrue(new PeriodicTrigger(5000).nextExecutionTime(-1, -1) >= now + 5000);
	}
}
