/*
 * Exercises the executors with tasks built by await(). Each such task records whether a trace
 * context was already bound on its worker thread, binds one of its own, then blocks on a latch.
 * Blocking tasks let the tests fill workers and queues on purpose and later check that every task
 * started clean. The first test uses the factory's shared executor, the second uses a
 * ManagedAsyncTaskExecutor built with a failure handler, and the third uses AsyncResponse with a
 * null result.
 */
package bxm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.RuntimeExceptionHandler;
import bxm.common.util.task.AsyncTaskExecutor;
import bxm.common.util.task.ManagedAsyncTaskExecutor;
import bxm.container.AsyncResponse;
import bxm.container.ServiceTraceContextImpl;
import bxm.container.task.AsyncTaskExecutorFactory;

/** The executors behind ServiceExecutor's asynchronous calls and the remote HTTP executor: limits, time-outs, failures. */
public class TaskExecutorTest {

	/** The factory's executor is built once per JVM from these properties: one worker, one queue slot. */
	@BeforeClass
	public static void size() {
		// With one worker and one queue slot, two blocked tasks saturate the executor, which the
		// first test depends on.
		System.setProperty("asyncTaskExecutor.workerpool", "1");
		System.setProperty("asyncTaskExecutor.taskqueue", "1");
	}

	private static Runnable await(final CountDownLatch gate, final List<Object> seen) {
		return new Runnable() {
			public void run() {
				seen.add(ContextTrace.getCurrentContext() == null ? "clean" : "dirty");
				// Binds a proxy Context whose every method returns null. If the worker did not
				// clear it, the next task on the same thread would record "dirty".
				ContextTrace.setLocalContext((Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
						new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) {
								return null;
							}
						}));
				try {
					gate.await();
				} catch (InterruptedException e) {
					// A recorded interruption would break the exact string comparisons below.
					seen.add(e);
				}
			}
		};
	}

	@Test
	public void factoryExecutorTimesOutWhenFullAndCleansItsWorker() throws Exception {
		AsyncTaskExecutor executor = AsyncTaskExecutorFactory.getAsyncTaskExecutor();
		CountDownLatch gate = new CountDownLatch(1);
		List<Object> seen = new CopyOnWriteArrayList<Object>();
		executor.execute(await(gate, seen), 1000);
		// Polls until the first task occupies the only worker, so the next execute lands in the
		// queue.
		while (seen.isEmpty()) {
			Thread.sleep(10);
		}
		executor.execute(await(gate, seen), 1000); // waits in the queue
		long start = System.currentTimeMillis();
		try {
			// The worker is busy and the queue is full, so the call waits out its 300 ms and
			// throws. The elapsed check allows 10 ms of timer slack.
			executor.execute(await(gate, seen), 300);
			fail("queued beyond its size");
		} catch (ResourceTimedOutException expected) {
			assertTrue(System.currentTimeMillis() - start >= 290);
		}
		try {
			// executeImmediate does not queue; with no idle worker it fails at once.
			executor.executeImmediate(await(gate, seen));
			fail("ran without a free worker");
		} catch (ResourceNotAvailableException expected) {
		}
		// Releases both blocked tasks; the queued one then runs on the same single worker.
		gate.countDown();
		final CountDownLatch done = new CountDownLatch(1);
		executor.execute(new Runnable() {
			public void run() {
				throw new IllegalStateException("t1");
			}
		}, 1000);
		executor.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		}, 1000);
		// A throwing task must leave the worker able to run the next one. Afterwards "seen" holds
		// exactly two "clean" entries: the rejected tasks never ran, and the queued task found the
		// first task's context cleared.
		assertTrue("a failed task does not end the worker", done.await(5, TimeUnit.SECONDS));
		// the second task ran on the same worker after the first had bound a context
		assertEquals("[clean, clean]", seen.toString());
	}

	@Test
	public void handlerGetsTaskFailuresAndCloseDropsQueuedTasks() throws Exception {
		final List<Object> seen = new CopyOnWriteArrayList<Object>();
		final CountDownLatch failed = new CountDownLatch(1);
		// The handler collects the RuntimeExceptions thrown by tasks and counts down once one
		// arrives.
		AsyncTaskExecutor executor = ManagedAsyncTaskExecutor.queuedConcurrentExecutor("t1", 1, 1, Long.MAX_VALUE, 2,
				new RuntimeExceptionHandler() {
					public void handle(RuntimeException re) {
						seen.add(re.getMessage());
						failed.countDown();
					}
				});
		executor.execute(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		}, 0);
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		CountDownLatch gate = new CountDownLatch(1);
		executor.execute(await(gate, seen), 0);
		// Waits until the blocking task has recorded "clean" after "boom", so it holds the worker.
		while (seen.size() < 2) {
			Thread.sleep(10);
		}
		// This task is queued behind the blocked one. close() drops it, so after the gate opens
		// and 300 ms pass, "seen" still holds two entries.
		executor.execute(await(gate, seen), 0);
		executor.close();
		gate.countDown();
		Thread.sleep(300);
		assertEquals("[boom, clean]", seen.toString());
	}

	@Test(timeout = 10000)
	public void aNullResultIsAResponseNotATimeout() throws Exception {
		// A trace context is bound for this check and cleared in finally, so nothing stays on the
		// test thread.
		ContextTrace.setLocalContext(new ServiceTraceContextImpl("g", "a", "s", "o", null, null, null, null, 0, -1, -1));
		try {
			AsyncResponse<Object> response = new AsyncResponse<Object>();
			response.setResponse(null); // a service without a result, done before the caller waits
			// The response was set before any wait, so both the timed and the untimed wait must
			// return null at once. The 10 s test timeout catches an untimed wait that blocks.
			assertNull(response.waitForResponse(500));
			assertNull(response.waitForResponse());
		} finally {
			ContextTrace.setLocalContext(null);
		}
	}
}
