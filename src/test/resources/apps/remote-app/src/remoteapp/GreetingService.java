package remoteapp;

import bxm.app.ResolvedMessageRuntimeException;
import bxm.container.RemoteExecutorsTest.Greeting;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

/** The remote operations; the item class is the caller's (the test's), as on a real peer. */
@BxmService("GreetingService")
public class GreetingService {

	@BxmServiceOperation("greet")
	public Greeting greet(Greeting in) {
		return new Greeting("Hello, " + in.getText());
	}

	@BxmServiceOperation("refuse")
	public Greeting refuse(Greeting in) {
		throw new ResolvedMessageRuntimeException("APPE00001", "no greeting for " + in.getText());
	}
}
