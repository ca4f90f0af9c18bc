/*
 * Registers two container operations. sayHello builds a greeting from the input name. greetTwice
 * gets that greeting through one nested container call and joins it to itself with " / ".
 */
package example.hello;

import bxm.container.ServiceExecutor;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

@BxmService("HelloService")
public class HelloService {

	@BxmServiceOperation("sayHello")
	public HelloOut sayHello(HelloIn in) {
		HelloOut out = new HelloOut();
		// A null name gives the text "Hello, null".
		out.setGreeting("Hello, " + in.getName());
		return out;
	}

	/** Calls sayHello twice through the container, as one service calls another. */
	@BxmServiceOperation("greetTwice")
	public HelloOut greetTwice(HelloIn in) throws Exception {
		HelloOut first = ServiceExecutor.execute("hello", "HelloService", "sayHello", in);
		HelloOut out = new HelloOut();
		out.setGreeting(first.getGreeting() + " / " + first.getGreeting());
		return out;
	}
}
