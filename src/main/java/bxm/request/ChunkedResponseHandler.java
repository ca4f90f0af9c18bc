/*
 * Contract for storing and replaying a service response sent in chunks. storeChunkedResponse saves
 * one response under a uuid and context header, together with its chunk position and marshaller.
 * resolveChunkedResponse writes stored output from an offset to a stream, and existChunkedResponse
 * checks whether a header has stored data. Setters configure limits on message length, message
 * count and records per chunk, as well as a discard interval, an encoding and a DataSource, and
 * the constants give default values.
 */
package bxm.request;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.root.IOmmObject;

import java.io.OutputStream;

import javax.sql.DataSource;

public interface ChunkedResponseHandler {

	interface CHUNKOUTPUT_CODE {
		int NO_CHUNK = 0x1;
		int CHUNK_START = 0x2;
		int CHUNK_CONTINUED = 0x3;
		int CHUNK_END = 0x4;
		int CHUNK_TERMINATED = 0x5;
		int CHUNK_DUMMY = 0x9;
	}
	
	enum ChunkOutputType {
		NONE(CHUNKOUTPUT_CODE.NO_CHUNK),
		START(CHUNKOUTPUT_CODE.CHUNK_START),
		CONTINUED(CHUNKOUTPUT_CODE.CHUNK_CONTINUED),
		END(CHUNKOUTPUT_CODE.CHUNK_END),
		TERMINATE(CHUNKOUTPUT_CODE.CHUNK_TERMINATED),
		DUMMY(CHUNKOUTPUT_CODE.CHUNK_DUMMY);
		
		private final int code;
		
		private ChunkOutputType(int code) {
			this.code = code;
		}
		
		public int code() {
			return code;
		}
		
		/**
		 * Any code outside the six defined values, for example 0 or 7, maps to NONE instead of
		 * failing.
		 */
		public static ChunkOutputType fromCode(int code) {
			switch(code) {
			case CHUNKOUTPUT_CODE.NO_CHUNK:
				return NONE;
			case CHUNKOUTPUT_CODE.CHUNK_START :
				return START;
			case CHUNKOUTPUT_CODE.CHUNK_CONTINUED :
				return CONTINUED;
			case CHUNKOUTPUT_CODE.CHUNK_END :
				return END;
			case CHUNKOUTPUT_CODE.CHUNK_TERMINATED :
				return TERMINATE;
			case CHUNKOUTPUT_CODE.CHUNK_DUMMY :
				return DUMMY;
			default :
				return ChunkOutputType.NONE;
			}
		}
	}
	
	/**
	 * 60000 ms is sixty seconds.
	 */
	long DEFAULT_DISCARD_INTERVAL = 60000L;
	/**
	 * 1047820 bytes is 756 bytes less than the 1048576 in the trailing note.
	 */
	long DEFAULT_MAX_CHUNKED_MESSAGE_LEN = 1047820L;	// 1M = 1048576Byte
	int DEFAULT_MAX_CHUNKED_MESSAGE_COUNT = 30;
	int DEFAULT_MIN_CHUNKED_RECORD_COUNT = 100;
	int DEFAULT_MAX_CHUNKED_RECORD_COUNT = 500;
	
	void setDiscardInterval(long millis);
	
	void setMaxChunkMessageLength(long length);
	long getMaxChunkMessageLength();

	void setMaxChunkMessageCount(int count);
	int getMaxChunkMessageCount();
	
	void setMinChunkRecordCount(int count);
	int getMinChunkRecordCount();
	
	void setMaxChunkRecordCount(int count);
	int getMaxChunkRecordCount();
	
	void setEncoding(String encoding);
	String getEncoding();
	
	void init(String config);
	
	void setDataSource(DataSource dataSource);
	
	void storeChunkedResponse(String uuid, ContextHeader contextHeader, IOmmObject response, ChunkOutputType chunkOutputType, IBxmMarshaller marshaller) throws Exception;
	
	void resolveChunkedResponse(ContextHeader contextHeader, ChunkOutputType chunkOutputType, int offset, OutputStream os) throws Exception;
	
	boolean existChunkedResponse(ContextHeader contextHeader);
}
