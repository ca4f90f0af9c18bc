package bxm.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Decides what a failed copy of one entry does to a recursive copy in ResourceUtils.
 */
public interface ResourceErrorHandler {

	/**
	 * Called when source could not be copied to target. Throwing aborts the whole copy,
	 * returning skips the entry.
	 */
	void handleError(File source, File target, IOException e) throws IOException;
}
