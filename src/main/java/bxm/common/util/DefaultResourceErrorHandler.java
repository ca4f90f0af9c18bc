package bxm.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Fails fast: the first entry that cannot be copied aborts the copy with its exception.
 */
public class DefaultResourceErrorHandler implements ResourceErrorHandler {

	public void handleError(File source, File target, IOException e) throws IOException {
		throw e;
	}
}
