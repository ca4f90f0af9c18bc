/*
 * Starts a remote-app container and an HttpPeer that serves it on /json, /xml, /fld, /serialized
 * and /batch. The peer's JobRunner records batch commands and rejects one job name. Every client
 * style calls GreetingService: RemoteOnlineExecutor with each encoding,
 * RemoteContainerServiceExecutor's signatures, and RemoteServiceHttpPooledExecutor single and
 * chunked. The assertions expect greet to answer "Hello, " plus the text, and refuse to fail with
 * "no greeting for " plus the text. The failure test checks how each client surfaces that refusal.
 */
package bxm.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.container.remote.RemoteOnlineExecutor;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;
import bxm.request.EndpointResult;
import bxm.request.ExtendedBxmSystemHeader;
import bxm.request.RemoteServiceRequest;
import bxm.request.RemoteServiceResponse;
import bxm.test.TestApps;
import peer.HttpPeer;

/** The HTTP remote executors and the batch command client against a peer instance. */
public class RemoteExecutorsTest {

	/** The item of the remote operations (remote-app's GreetingService uses this class too). */
	public static class Greeting implements IOmmObject, Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * A fixed 40-character, left-aligned field, which the fixed-length (/fld) format lays out.
		 */
		@BxmOmm_Field(description = "text", align = "left", length = 40)
		private String text;
		public Greeting() { }
		public Greeting(String text) { this.text = text; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		/**
		 * get and set ignore the key: the single field answers any name.
		 */
		public void set(String key, Object value) { text = (String) value; }
		public Object get(String key) { return text; }
	}

	private static ApplicationContainer container;
	private static HttpPeer peer;
	/**
	 * A synchronized list, because the peer's handler adds to it while the test reads it.
	 */
	private static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		container = TestApps.start("configs/standalone.xml", TestApps.home("remote-app"));
		peer = new HttpPeer(container, new JobRunner() {
			public void runBatchCommand(String command, String... arguments) throws InvalidCommandException {
				// The recorded form "START [daily, ...]" shows that the job name arrives as
				// arguments[0].
				if ("nosuchjob".equals(arguments[0])) throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "unknown job");
				commands.add(command + " " + Arrays.toString(arguments));
			}
		});
	}

	@AfterClass
	public static void stop() {
		peer.stop();
		container.clearDeployHome();
	}

	private static ExtendedBxmSystemHeader header(String operation) {
		ExtendedBxmSystemHeader header = new ExtendedBxmSystemHeader();
		header.setApplication("remote-app");
		header.setService("GreetingService");
		header.setOperation(operation);
		return header;
	}

	private static String text(RemoteServiceResponse<Greeting> response) {
		return response.getResponseItem().getText();
	}

	/** Runs one chunk on the executor: a request for each pair of operation and greeting text. */
	private static List<RemoteServiceResponse<Greeting>> chunk(RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader> pooled, String... operationAndText) throws Exception {
		List<RemoteServiceRequest<Greeting, Greeting>> requests = new ArrayList<RemoteServiceRequest<Greeting, Greeting>>();
		// Steps through pairs: ("greet", "a") becomes one request. An odd-length array would index
		// past its end.
		for (int i = 0; i < operationAndText.length; i += 2) {
			requests.add(new RemoteServiceRequest<Greeting, Greeting>(header(operationAndText[i]), new Greeting(operationAndText[i + 1]), Greeting.class));
		}
		// The tests read the responses by index, in the order the requests were added.
		return pooled.executeChunk(requests).getChunkedServiceResponses();
	}

	@Test
	public void eachClientGetsTheResponseOfTheRemoteOperation() throws Exception {
		assertEquals("Hello, json", text(RemoteOnlineExecutor.executeOnlineServiceWithJSON(peer.url("/json"), header("greet"), new Greeting("json"), Greeting.class)));
		assertEquals("Hello, xml", text(RemoteOnlineExecutor.executeOnlineServiceWithXML(peer.url("/xml"), header("greet"), new Greeting("xml"), Greeting.class)));
		// The encoding appears both in the URL and as the charset argument. The non-ASCII text
		// checks that it survives the round trip.
		assertEquals("Hello, 한글", text(RemoteOnlineExecutor.executeOnlineServiceWithFLD(peer.url("/fld?encoding=EUC-KR"), header("greet"), new Greeting("한글"), Greeting.class, "EUC-KR")));
		assertEquals("Hello, ser", text(RemoteOnlineExecutor.executeOnlineServiceWithSerialized(peer.url("/serialized"), header("greet"), new Greeting("ser"), Greeting.class)));

		URL serialized = peer.url("/serialized");
		// The older signature names the header class and the application, service and operation as
		// strings.
		Greeting legacy = RemoteContainerServiceExecutor.execute(serialized, ExtendedBxmSystemHeader.class.getName(), "remote-app", "GreetingService", "greet", new Greeting("legacy"), Greeting.class);
		assertEquals("Hello, legacy", legacy.getText());
		assertEquals("Hello, cheader", RemoteContainerServiceExecutor.<Greeting, Greeting>execute(serialized, header("greet"), new Greeting("cheader")).getText());
		assertEquals("Hello, omm", text(RemoteContainerServiceExecutor.execute(peer.url("/fld"), null, header("greet"), new Greeting("omm"), Greeting.class)));

		RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader> pooled = new RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader>(peer.url("/fld"), null, 2);
		try {
			assertEquals("Hello, pooled", text(pooled.execute(header("greet"), new Greeting("pooled"), Greeting.class)));
			List<RemoteServiceResponse<Greeting>> responses = chunk(pooled, "greet", "a", "greet", "b");
			assertEquals("Hello, a", text(responses.get(0)));
			assertEquals("Hello, b", text(responses.get(1)));
		} finally {
			// Shut down in finally, so the executor is released even if an assertion fails.
			pooled.shutdown();
		}
		assertEquals("Hello, unpooled", text(new RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader>(peer.url("/fld"), null, 0)
				.execute(header("greet"), new Greeting("unpooled"), Greeting.class)));
	}

	@Test
	public void aFailedRemoteOperationComesBackWithThePeersMessage() throws Exception {
		// The JSON online client does not throw on a service failure: return code "2" and the
		// peer's message come back in the response header, with no item.
		RemoteServiceResponse<Greeting> online = RemoteOnlineExecutor.executeOnlineServiceWithJSON(peer.url("/json"), header("refuse"), new Greeting("json"), Greeting.class);
		assertEquals("2", ((ExtendedBxmSystemHeader) online.getResponseHeader()).getReturnCode());
		assertEquals(Arrays.asList("no greeting for json"), ((ExtendedBxmSystemHeader) online.getResponseHeader()).getMessages());
		assertNull(online.getResponseItem());

		final RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader> pooled = new RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader>(peer.url("/fld"), null, 1);
		final RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader> unpooled = new RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader>(peer.url("/fld"), null, 0);
		RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader> twoWorkers = new RemoteServiceHttpPooledExecutor<ExtendedBxmSystemHeader>(peer.url("/fld"), null, 2);
		try {
			// Both the pooled and the unpooled single call throw RemoteBusinessException.
			assertRefused("p", () -> pooled.execute(header("refuse"), new Greeting("p"), Greeting.class));
			assertRefused("u", () -> unpooled.execute(header("refuse"), new Greeting("u"), Greeting.class));

			// Within a chunk, one refusal does not fail the others: each response carries its own
			// throwable or item.
			List<RemoteServiceResponse<Greeting>> responses = chunk(twoWorkers, "greet", "ok", "refuse", "c");
			assertEquals("Hello, ok", text(responses.get(0)));
			assertNull(responses.get(0).getThrowable());
			assertNull(responses.get(1).getResponseItem());
			// The message is trimmed before comparing, as in assertRefused.
			assertEquals("no greeting for c", ((RemoteBusinessException) responses.get(1).getThrowable()).getMessage().trim());
		} finally {
			pooled.shutdown();
			unpooled.shutdown();
			twoWorkers.shutdown();
		}
		assertRefused("m", () -> RemoteContainerServiceExecutor.execute(peer.url("/fld"), null, header("refuse"), new Greeting("m"), Greeting.class));
		assertRefused("s", () -> RemoteContainerServiceExecutor.execute(peer.url("/serialized"), header("refuse"), new Greeting("s")));
	}

	/**
	 * Passes only if the call throws RemoteBusinessException with a service-error endpoint result
	 * and the peer's message. Any other exception propagates and fails the test.
	 */
	private static void assertRefused(String name, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("no RemoteBusinessException for " + name);
		} catch (RemoteBusinessException e) {
			assertEquals(EndpointResult.RETURN_SERVICE_ERROR, e.getEndpointResult());
			assertEquals("no greeting for " + name, e.getMessage().trim());
		}
	}

	@Test
	public void startBatchReturnsTheStatusOfTheCommand() throws Exception {
		URL batch = peer.url("/batch");
		assertEquals(OnDemandStatus.COMPLETED, RemoteContainerServiceExecutor.startBatch(batch, "daily", new String[] { "20261217" },
				EnumSet.of(OnDemandCommandOption.START), true));
		// One command was recorded, with the option name first and then the job name and its
		// arguments.
		assertEquals(Arrays.asList("START [daily, 20261217]"), commands);
		// The overload without the boolean. The rejection comes back as a status whose code
		// matches INVALID_JOB and whose description is the runner's message.
		OnDemandStatus rejected = RemoteContainerServiceExecutor.startBatch(batch, "nosuchjob", new String[0], EnumSet.of(OnDemandCommandOption.RESTART));
		assertEquals(OnDemandStatus.INVALID_JOB.getCode(), rejected.getCode());
		assertEquals("unknown job", rejected.getDescription());
	}
}
