package run.ops;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import bxm.app.ApplicationException;
import bxm.container.AsyncResponse;
import bxm.container.OperationTimeoutManager;
import bxm.container.Operationcontext;
import bxm.container.ServiceExecutor;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;
import bxm.deferred.DeferredServiceExecutor;

@BxmService("OpsService")
public class OpsService {

	/** The instance database of the test configurations. */
	static final String DB = "jdbc:h2:mem:bxm";

	@BxmServiceOperation("echo")
	public RunIo echo(RunIo in) throws Exception {
		if (in.getMillis() != null) {
			Thread.sleep(in.getMillis().intValue());
		}
		return new RunIo("echo " + in.getText());
	}

	/** Fails with a message code whose text comes from the message source. */
	@BxmServiceOperation("fail")
	public RunIo fail(RunIo in) throws Exception {
		throw new ApplicationException("RUNE0001", new Object[] { in.getText() });
	}

	/** Calls echo through the container, synchronously and on the async executor. */
	@BxmServiceOperation("nested")
	public RunIo nested(RunIo in) throws Exception {
		RunIo sync = ServiceExecutor.execute("run-ops", "OpsService", "echo", new RunIo(in.getText()));
		AsyncResponse<RunIo> async = ServiceExecutor.executeAsyncForWait("run-ops", "OpsService", "echo", new RunIo("async"), 1000);
		ServiceExecutor.executeAsync("run-ops", "OpsService", "record", new RunIo(in.getText()), 1000);
		return new RunIo(sync.getText() + " / " + async.waitForResponse(5000).getText());
	}

	/** Waits for an async echo that sleeps longer than the wait allows. */
	@BxmServiceOperation("late")
	public RunIo late(RunIo in) throws Exception {
		RunIo slow = new RunIo("slow");
		slow.setMillis(Integer.valueOf(2000));
		AsyncResponse<RunIo> async = ServiceExecutor.executeAsyncForWait("run-ops", "OpsService", "echo", slow, 1000);
		return async.waitForResponse(in.getMillis().intValue());
	}

	/** Records the text in RUN_LOG. */
	@BxmServiceOperation("record")
	public RunIo record(RunIo in) throws Exception {
		Connection con = DriverManager.getConnection(DB, "sa", "");
		try {
			PreparedStatement st = con.prepareStatement("INSERT INTO RUN_LOG VALUES (?)");
			st.setString(1, in.getText());
			st.execute();
		} finally {
			con.close();
		}
		return in;
	}

	/**
	 * Runs past its forced time-out: "query" runs a long query registered for cancelling at the
	 * deadline, any other text polls the remaining time.
	 */
	@BxmServiceOperation("overrun")
	public RunIo overrun(RunIo in) throws Exception {
		long left = Operationcontext.checkRemainTimeout();
		if ("query".equals(in.getText())) {
			Connection con = DriverManager.getConnection(DB, "sa", "");
			Statement st = con.createStatement();
			OperationTimeoutManager.getOperationTimeOutManager().addOperationTimeoutResource(System.currentTimeMillis() + left, st);
			try {
				st.executeQuery("SELECT SUM(X) FROM SYSTEM_RANGE(1, 1000000000000)");
			} finally {
				OperationTimeoutManager.getOperationTimeOutManager().cancelOperationTimeoutResource(st);
				con.close();
			}
		}
		while (true) {
			Operationcontext.checkRemainTimeout();
			Thread.sleep(20);
		}
	}

	/** Wakes the deferred services. */
	@BxmServiceOperation("kick")
	public RunIo kick(RunIo in) throws Exception {
		DeferredServiceExecutor.executeDeferredService();
		return in;
	}
}
