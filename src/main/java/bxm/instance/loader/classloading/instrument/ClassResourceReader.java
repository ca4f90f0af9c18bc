/*
 * Drains an input stream into a byte array in 16 KB chunks and closes the stream when done,
 * whether reading succeeds or throws.
 */
package bxm.instance.loader.classloading.instrument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 将class资源流读取为字节数组
 *
 */
public abstract class ClassResourceReader {
	
	private static final int BUFFER_SIZE = 16*1024;
	
	/**
	 * 读取class信息
	 * @param inStream
	 * @return
	 */
	public static byte[] readClassResource(final InputStream inStream) throws IOException {

		//字节阵列维持class信息匹配
		ByteArrayOutputStream bout = null;
		try {
			bout = new ByteArrayOutputStream();
			int bLen = 0;
			byte[] record = new byte[BUFFER_SIZE];
			do {
				// A read may return 0 without reaching the end; only -1 stops the loop, and counts
				// of 0 or less are not written.
				bLen = inStream.read(record);
				if (bLen > 0) {
					bout.write(record, 0, bLen);
				}
			} while (bLen != -1);
				
			bout.flush();
			return bout.toByteArray();
		} finally {
			if (null != bout) {
				try {
					bout.close();
				} catch (IOException ioe) {
					//ignored
				}
			}
			// The caller's stream is closed here, so it cannot be reused after this call.
			if (null != inStream) {
				try {
					inStream.close();
				} catch (IOException ioe) {
					//ignored
				}
			}
		}
	}

}
