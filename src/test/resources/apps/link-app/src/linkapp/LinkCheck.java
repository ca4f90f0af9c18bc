package linkapp;

import org.springframework.stereotype.Component;

import bxm.LinkCheckProcessor;
import bxm.LinkMainControlProcessor;
import bxm.omm.root.IOmmObject;

/** Before-check of a step: refuses values starting with "bad". As link control, names link LNK0100. */
@Component("linkCheck")
public class LinkCheck implements LinkCheckProcessor, LinkMainControlProcessor {

	public String preLink(IOmmObject omm) {
		return "LNK0100";
	}

	public boolean preHandle(IOmmObject omm) throws Exception {
		if (String.valueOf(omm.get("val")).startsWith("bad")) {
			throw new IllegalStateException("refused: " + omm.get("val"));
		}
		return true;
	}

	public void postHandle(IOmmObject output, IOmmObject omm) {
	}

	public void afterCompletion(IOmmObject output, IOmmObject omm, Exception prevEx) {
	}
}
