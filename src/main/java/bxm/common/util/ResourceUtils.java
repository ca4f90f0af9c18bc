package bxm.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream utilities.
 */
public abstract class ResourceUtils {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies the whole input to the output and closes both streams, also when the copy fails.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				// the copy result counts, not the close
			}
			try {
				out.close();
			} catch (IOException ex) {
				// the copy result counts, not the close
			}
		}
	}

	/**
	 * Deletes a file, or a directory with everything below it. Returns true when nothing is left.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Copies source to target. Below a source directory every entry is offered to the filter once,
	 * and a rejected directory is not descended into. Missing target directories are created.
	 * An existing target file is replaced only when overwrite is true.
	 */
	public static void fileCopyRecursively(File source, File target, FileFilter filter, ResourceErrorHandler errorHandler,
			boolean overwrite) throws IOException {
		copyRecursively(source, target, filter, null, errorHandler, overwrite);
	}

	/**
	 * As the FileFilter variant, with a filter that is given the parent directory and the name.
	 */
	public static void fileCopyRecursively(File source, File target, FilenameFilter filter, ResourceErrorHandler errorHandler,
			boolean overwrite) throws IOException {
		copyRecursively(source, target, null, filter, errorHandler, overwrite);
	}

	private static void copyRecursively(File source, File target, FileFilter fileFilter, FilenameFilter filenameFilter,
			ResourceErrorHandler errorHandler, boolean overwrite) throws IOException {
		if (source.isDirectory()) {
			File[] entries;
			try {
				if (!target.isDirectory() && !target.mkdirs()) {
					throw new IOException("can not create directory [" + target + "].");
				}
				if ((entries = source.listFiles()) == null) {
					throw new IOException("can not list directory [" + source + "].");
				}
			} catch (IOException e) {
				errorHandler.handleError(source, target, e);
				return;
			}
			for (File entry : entries) {
				boolean accepted = (fileFilter != null) ? fileFilter.accept(entry)
						: (filenameFilter == null || filenameFilter.accept(source, entry.getName()));
				if (accepted) {
					copyRecursively(entry, new File(target, entry.getName()), fileFilter, filenameFilter, errorHandler, overwrite);
				}
			}
		} else if (overwrite || !target.exists()) {
			try {
				File parent = target.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("can not create directory [" + parent + "].");
				}
				InputStream in = new FileInputStream(source);
				OutputStream out;
				try {
					out = new FileOutputStream(target);
				} catch (IOException e) {
					in.close();
					throw e;
				}
				copyStream(in, out);
			} catch (IOException e) {
				errorHandler.handleError(source, target, e);
			}
		}
	}
}
