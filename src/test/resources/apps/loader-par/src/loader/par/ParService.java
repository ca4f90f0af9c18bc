/*
 * Echo operation that puts ParBean's tag, found by name in the container, in front of the input
 * text.
 */
package loader.par;

import bxm.container.LApplicationContext;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

@BxmService("ParService")
public class ParService {

	@BxmServiceOperation("echo")
	public Msg echo(Msg in) {
		Msg out = new Msg();
		// Plain string concatenation, so input hi gives par,hi and a null input text gives
		// par,null.
		out.set("text", ((ParBean) LApplicationContext.getBean("parBean")).tag() + "," + in.get("text"));
		return out;
	}
}
