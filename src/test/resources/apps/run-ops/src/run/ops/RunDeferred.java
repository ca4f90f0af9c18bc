/*
 * Journal rows are handed out in batches and then copied. getDataSetToProcess reads up to count
 * rows of RUN_JOURNAL with DONE = 0, starting at a given id. It turns each row into a RunIo, with
 * the row id carried in millis, and marks the range as done. deferredProcess then inserts one
 * record's text into RUN_LOG. Both methods open and close their own connection to the in-memory
 * database named by OpsService.DB.
 */
package run.ops;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import bxm.container.annotation.BxmBean;
import bxm.deferred.DeferredProcessor;
import bxm.omm.root.IOmmObject;

/** Processes the unprocessed rows of RUN_JOURNAL by copying their text to RUN_LOG. */
@BxmBean("runDeferred")
public class RunDeferred implements DeferredProcessor {

	public Long getInitialRangeBeginIndex(String node, String container, String context, String app, String bean) {
		// Scanning starts at id 0, whatever node, container, context, app or bean is asked about.
		return Long.valueOf(0);
	}

	public Integer getDeferredServiceParallelCount(String node, String container, String context, String app, String bean) {
		// Always two parallel workers; all arguments are ignored.
		return Integer.valueOf(2);
	}

	public List<IOmmObject> getDataSetToProcess(String node, String container, String context, String app, String bean, long minbeginIdx, int count)
			throws Exception {
		List<IOmmObject> records = new ArrayList<IOmmObject>();
		// If no row matches, last stays 0, so the update below covers the range from minbeginIdx
		// to 0, which is empty whenever minbeginIdx is above 0.
		int last = 0;
		Connection con = DriverManager.getConnection(OpsService.DB, "sa", "");
		try {
			// Ordered by id and limited to count, so the lowest undone ids come first: with count
			// 2 and undone ids 5, 6 and 9, reading from 0 takes 5 and 6.
			PreparedStatement select = con.prepareStatement("SELECT ID, TXT FROM RUN_JOURNAL WHERE DONE = 0 AND ID >= ? ORDER BY ID LIMIT ?");
			select.setLong(1, minbeginIdx);
			select.setInt(2, count);
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				RunIo record = new RunIo(rs.getString(2));
				// The journal id travels in millis, the only numeric field of RunIo.
				record.setMillis(Integer.valueOf(rs.getInt(1)));
				records.add(record);
				// Rows arrive in id order, so last ends up as the highest id taken.
				last = rs.getInt(1);
			}
			// taken records are not handed out again
			PreparedStatement update = con.prepareStatement("UPDATE RUN_JOURNAL SET DONE = 1 WHERE ID BETWEEN ? AND ?");
			// The whole range from minbeginIdx to last is set done, including gaps and rows
			// skipped by the limit's order; for example, ids 3 and 7 read from 3 mark every row
			// from 3 to 7.
			update.setLong(1, minbeginIdx);
			update.setInt(2, last);
			update.execute();
		} finally {
			con.close();
		}
		return records;
	}

	public boolean deferredProcess(IOmmObject journalObj) throws Exception {
		Connection con = DriverManager.getConnection(OpsService.DB, "sa", "");
		try {
			PreparedStatement st = con.prepareStatement("INSERT INTO RUN_LOG VALUES (?)");
			// The text is read by the key text, which RunIo supports; a null text is bound as SQL
			// NULL.
			st.setObject(1, journalObj.get("text"));
			st.execute();
		} finally {
			con.close();
		}
		// Always reports success; a failed insert shows up as a thrown SQLException instead.
		return true;
	}
}
