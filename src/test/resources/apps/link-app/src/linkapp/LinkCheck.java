package linkapp;

import org.springframework.stereotype.Component;

import bxm.LinkCheckProcessor;
import bxm.omm.root.IOmmObject;

/** Before-check of a step: refuses values starting with "bad". */
@Component("linkCheck")
public class LinkCheck implements LinkCheckProcessor {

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
