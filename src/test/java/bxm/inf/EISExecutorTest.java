/*
 * Checks that EISExecutorFactory builds, for each external-system type and id, a configured
 * Executor with its id, environment and traces filled in, and refuses combinations it does not
 * know. The test adds the link-interface configuration directory to the context class loader for
 * the duration of the call. Executor, Trace, MessageTrace and Msg are the classes the factory
 * instantiates and the request type passed to them. A second test covers TypeConversion's
 * fixed-length reads over a stream that returns one byte at a time, and its signed zero padding.
 */
package bxm.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;

import bxm.container.AsyncResponse;
import bxm.inf.ExternalInteraction.EIS_TYPES;
import bxm.inf.trace.InterfaceMessageTrace;
import bxm.inf.trace.InterfaceMessageTraceable;
import bxm.inf.trace.InterfaceTrace;
import bxm.inf.trace.InterfaceTraceable;
import bxm.inf.trace.TraceExcludeRegexPatternFilter;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

/** External-system executors built by EISExecutorFactory from configs/link-interface/system-interface.xml. */
public class EISExecutorTest {

	/** The deployer's executor: answers "host/value" and traces its id and the request value. */
	public static class Executor implements EISExecutor, InterfaceTraceable, InterfaceMessageTraceable, Initializing {
		/**
		 * id and environment have no setters here; the test reads all of these package-private
		 * fields directly to see what the factory injected.
		 */
		String id;
		Hashtable<String, String> environment;
		InterfaceTrace interfaceTrace;
		InterfaceMessageTrace interfaceMessageTrace;
		boolean initialized;

		public void setInterfaceTrace(InterfaceTrace interfaceTrace) {
			this.interfaceTrace = interfaceTrace;
		}

		public void setInterfaceMessageTrace(InterfaceMessageTrace interfaceMessageTrace) {
			this.interfaceMessageTrace = interfaceMessageTrace;
		}

		/**
		 * Records whether id was already set when initialization ran, which shows the factory
		 * injects properties before calling this.
		 */
		public void afterPropertiesSet() {
			initialized = id != null;
		}

		/**
		 * Creates the response through responseClass's no-arg constructor and stores the
		 * environment's host, a slash and the request's v under v. It then traces id and the value
		 * as two separate words. Reflection failures are wrapped in EisExecutionException.
		 */
		public <R extends IOmmObject, S extends IOmmObject> S execute(R request, Class<S> responseClass, String... optValues)
				throws EisExecutionException {
			try {
				S response = responseClass.newInstance();
				response.set("v", environment.get("host") + "/" + request.get("v"));
				interfaceTrace.traceInterface(0, id, (String) request.get("v"));
				return response;
			} catch (ReflectiveOperationException e) {
				throw new EisExecutionException(e.getMessage(), e);
			}
		}

		public <R extends IOmmObject, S extends IOmmObject> AsyncResponse<S> executeAsyncForWait(R request, Class<S> responseClass,
				long timeout, String... optValues) {
			return null;
		}

		public <R extends IOmmObject> void executeAsync(R request, long timeout, String... optValues) {
		}
	}

	/** Keeps the words that no exclude filter matches. */
	public static class Trace implements InterfaceTrace {
		List<TraceExcludeRegexPatternFilter> filters;
		final List<String> traced = new ArrayList<String>();

		/**
		 * Each word is kept unless some filter matches it; the labelled continue moves to the next
		 * word on the first match, and filters must be set before the first call.
		 */
		public void traceInterface(int logType, String... words) {
			next: for (String word : words) {
				for (TraceExcludeRegexPatternFilter filter : filters) {
					if (filter.match(word)) {
						continue next;
					}
				}
				traced.add(word);
			}
		}

		public void setExcludeRegexFilter(List<TraceExcludeRegexPatternFilter> regexFilter) {
			filters = regexFilter;
		}
	}

	public static class MessageTrace implements InterfaceMessageTrace {
		public void traceRequestMessage(DataSource ds, ContextHeader header, byte[] requestMessage) {
		}

		public void traceResponseMessage(DataSource ds, ContextHeader header, byte[] responseMessage) {
		}
	}

	public static class Msg implements IOmmObject {
		private static final long serialVersionUID = 1L;
		private final Map<String, Object> values = new HashMap<String, Object>();

		public void set(String key, Object value) {
			values.put(key, value);
		}

		public Object get(String key) {
			return values.get(key);
		}
	}

	@Test
	public void buildsTheConfiguredExecutorsAndRefusesOthers() throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader saved = thread.getContextClassLoader();
		// Makes the configuration directory visible as resources, with the saved loader as parent;
		// the finally block restores the saved loader so other tests are unaffected.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { new File("src/test/resources/configs/link-interface/").toURI().toURL() }, saved));
		try {
			Executor eai = (Executor) EISExecutorFactory.getEisExecutor(EIS_TYPES.EIS_EAI, "E9");
			assertTrue(eai.initialized);
			assertTrue(eai.interfaceMessageTrace instanceof MessageTrace);
			Msg request = new Msg();
			for (String value : new String[] { "ping", "HEALTH-1", "42" }) {
				request.set("v", value);
				assertEquals("127.0.0.1/" + value, eai.execute(request, Msg.class).get("v"));
			}
			// the exclude filters match whole words, in configuration order
			assertEquals(Arrays.asList("E9", "ping", "E9", "E9"), ((Trace) eai.interfaceTrace).traced);

			Executor link = (Executor) EISExecutorFactory.getEisExecutor(EIS_TYPES.EIS_LINK, "L9");
			assertEquals("L9", link.id);
			assertTrue(link.initialized);
			// The LINK executor gets no interface trace, while the BRMS executor built without an
			// id does get one.
			assertNull(link.interfaceTrace);
			assertNotNull(((Executor) EISExecutorFactory.getEisExecutor(EIS_TYPES.EIS_BRMS)).interfaceTrace);

			// Each pair must be refused: an id that EAI does not have, an EAI id requested as
			// LINK, and the unknown type.
			for (Object[] call : new Object[][] { { EIS_TYPES.EIS_EAI, "NONE" }, { EIS_TYPES.EIS_LINK, "E9" }, { EIS_TYPES.UNKNOWN, "E9" } }) {
				try {
					EISExecutorFactory.getEisExecutor((Integer) call[0], (String) call[1]);
					fail(call[1].toString());
				} catch (NotSupportedEISException e) {
					assertTrue(e.getMessage().contains("not supported"));
				}
			}
		} finally {
			thread.setContextClassLoader(saved);
		}
	}

	@Test
	public void fixedLengthFieldsAreReadWholeAndNumbersPaddedAfterTheSign() throws Exception {
		// a stream that hands out one byte per read, as a socket may
		InputStream in = new ByteArrayInputStream("00042abc".getBytes(StandardCharsets.US_ASCII)) {
			public synchronized int read(byte[] b, int off, int len) {
				// Caps every read at one byte, so the readers must keep looping until the whole
				// field length has arrived.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		// The five bytes 00042 parse as 42 and leave abc for the next read.
		assertEquals(42, TypeConversion.readToInt(in, 5));
		assertEquals("abc", TypeConversion.readToString(in, 3, "US-ASCII"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// -42 in a width of 5 puts the sign first and pads zeros between the sign and the digits,
		// giving -0042.
		TypeConversion.wrtieNumberToBytes(-42, 5, out);
		assertEquals("-0042", out.toString("US-ASCII"));
	}
}
