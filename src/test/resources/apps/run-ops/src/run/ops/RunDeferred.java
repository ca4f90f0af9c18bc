package run.ops;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import bxm.container.annotation.BxmBean;
import bxm.deferred.DeferredProcessor;
import bxm.omm.root.IOmmObject;

/** Processes the unprocessed rows of RUN_JOURNAL by copying their text to RUN_LOG. */
@BxmBean("runDeferred")
public class RunDeferred implements DeferredProcessor {

	public Long getInitialRangeBeginIndex(String node, String container, String context, String app, String bean) {
		return Long.valueOf(0);
	}

	public Integer getDeferredServiceParallelCount(String node, String container, String context, String app, String bean) {
		return Integer.valueOf(2);
	}

	public List<IOmmObject> getDataSetToProcess(String node, String container, String context, String app, String bean, long minbeginIdx, int count)
			throws Exception {
		List<IOmmObject> records = new ArrayList<IOmmObject>();
		int last = 0;
		Connection con = DriverManager.getConnection(OpsService.DB, "sa", "");
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT ID, TXT FROM RUN_JOURNAL WHERE DONE = 0 AND ID >= " + minbeginIdx
					+ " ORDER BY ID LIMIT " + count);
			while (rs.next()) {
				RunIo record = new RunIo(rs.getString(2));
				record.setMillis(Integer.valueOf(rs.getInt(1)));
				records.add(record);
				last = rs.getInt(1);
			}
			// taken records are not handed out again
			con.createStatement().execute("UPDATE RUN_JOURNAL SET DONE = 1 WHERE ID BETWEEN " + minbeginIdx + " AND " + last);
		} finally {
			con.close();
		}
		return records;
	}

	public boolean deferredProcess(IOmmObject journalObj) throws Exception {
		Connection con = DriverManager.getConnection(OpsService.DB, "sa", "");
		try {
			Statement st = con.createStatement();
			st.execute("INSERT INTO RUN_LOG VALUES ('" + journalObj.get("text") + "')");
		} finally {
			con.close();
		}
		return true;
	}
}
