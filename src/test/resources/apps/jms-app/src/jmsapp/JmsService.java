/*
 * Operations that exercise the JMS executor: ask relays a request to another operation and returns
 * its reply, while tell sends to record without waiting, and recorded later reads what arrived.
 * The static fields are shared by all calls in the loaded class and are never reset. failOnce
 * gives a retry something to recover from.
 */
package jmsapp;

import bxm.container.LApplicationContext;
import bxm.request.ContextHeader;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

@BxmService("JmsService")
public class JmsService {

	/**
	 * Counts failOnce calls across all instances; with no reset, only the first call after loading
	 * fails.
	 */
	private static int attempts;

	private static String recorded;

	@BxmServiceOperation("echo")
	public Text echo(Text in) {
		return text("echo " + in.getName());
	}

	/** Fails on its first call only. */
	@BxmServiceOperation("failOnce")
	public Text failOnce(Text in) {
		// Pre-increment: the first call sees 1 and throws, and the second returns "attempt 2".
		if (++attempts == 1) {
			throw new IllegalStateException("first attempt fails");
		}
		return text("attempt " + attempts);
	}

	/** Asks the operation that the text names, over JMS, and returns its reply. */
	@BxmServiceOperation("ask")
	public Text ask(Text in) throws Exception {
		// The input text names the target operation and is also sent as the body; the reply is
		// read back as a Text.
		return LApplicationContext.getRemoteServiceConnectedJmsExecutor().executeReply(header(in.getName()), in, Text.class, 20000)
				.getResponseItem();
	}

	/** Sends the text to record over JMS, with no reply. */
	@BxmServiceOperation("tell")
	public Text tell(Text in) throws Exception {
		LApplicationContext.getRemoteServiceConnectedJmsExecutor().executeNoReply(header("record"), in);
		// No reply is awaited, so the recorded value shows up later and must be fetched through
		// recorded; this operation answers with the connector's encoding instead.
		return text(LApplicationContext.getJmsConnector().getEncoding());
	}

	@BxmServiceOperation("record")
	public Text record(Text in) {
		recorded = in.getName();
		return in;
	}

	@BxmServiceOperation("recorded")
	public Text recorded(Text in) {
		return text(recorded);
	}

	private static ContextHeader header(String operation) throws Exception {
		// A fresh instance of the current request's header class; its fields are set through
		// IOmmObject, so that class must implement it.
		ContextHeader header = LApplicationContext.getCurrentApplicationHeader().getClass().newInstance();
		((bxm.omm.root.IOmmObject) header).set("application", "jms-app");
		((bxm.omm.root.IOmmObject) header).set("service", "JmsService");
		((bxm.omm.root.IOmmObject) header).set("operation", operation);
		return header;
	}

	private static Text text(String value) {
		Text out = new Text();
		out.setName(value);
		return out;
	}
}
