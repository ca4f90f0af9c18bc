/*
 * Inserts service-control rows and a refusal message, then calls OpsService operations and
 * compares the rendered exception text each call returns. The container is started once, and the
 * rows go in after it starts. Later tests change rows and show that changes take effect only after
 * clearControlParameterCache drops the cached copy, either for one operation or for all of them.
 * The last test loads a row without suspend columns directly into both parameter classes.
 */
package bxm.instance.context;

import static bxm.container.ServiceCallTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.container.ApplicationContainer;
import bxm.container.ServiceCallTest;
import bxm.instance.FrameworkInstance;
import bxm.instance.context.control.ExtendedControlParameters;
import bxm.instance.context.control.SimpleControlParameters;
import bxm.test.TestApps;

/**
 * BXM_SERVICE_CONTROL rows read by ExtendedControlParameters and enforced by the system pre-processors
 * TargetPreProcessor and SimplePreProcessor (configs/run-ops.xml).
 */
public class ControlParametersTest {

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		container = TestApps.start("configs/run-ops.xml", TestApps.home("run-ops"));
		// Shared prefix of the insert; each row supplies the operation name, the lock flag and the
		// four window times.
		String columns = "INSERT INTO BXM_SERVICE_CONTROL (APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, TRAN_LOCK, TRAN_AVAILABLE_BEGIN,"
				+ " TRAN_AVAILABLE_END, TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END) VALUES ('run-ops', 'OpsService', ";
		// record: locked, available from 2000 to 2999, with a suspend window that starts only at
		// the end.
		TestApps.sql(columns + "'record', 1, '200001010000', '299912312359', '299912312359', '299912312359')");
		// fail: availability ended at 200001020000, so the operation is outside its window now.
		TestApps.sql(columns + "'fail', 0, '200001010000', '200001020000', '299912312359', '299912312359')");
		// kick: suspended from 2000 to 2999, although it is also available.
		TestApps.sql(columns + "'kick', 0, '200001010000', '299912312359', '200001010000', '299912312359')");
		// The message's language is the default locale's, so the lookup finds it, and {0} is
		// filled with the restriction, as in RESTRICTED [LOCKED].
		TestApps.sql("INSERT INTO BXM_COM_MSG VALUES ('BXME30005', ?, NULL, 'Refused: {0}', NULL, 'E')", Locale.getDefault().getLanguage());
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	@Test
	public void lockedAndClosedOperationsAreRefusedWhileOthersRun() throws Exception {
		assertEquals("echo a", call(container, "echo", "a", null));
		assertEquals("RestrictedServiceOperationException BXME30005 Refused: RESTRICTED [LOCKED]", call(container, "record", "a", null));
		// inside the suspension window, outside the availability window
		assertEquals("RestrictedServiceOperationException BXME30005 Refused: RESTRICTED [SUSPENDED]", call(container, "kick", "a", null));
		assertEquals("RestrictedServiceOperationException BXME30005 Refused: RESTRICTED [SUSPENDED]", call(container, "fail", "a", null));

		// a changed row applies once its cached copy is cleared
		TestApps.sql("CREATE TABLE RUN_LOG (TXT VARCHAR(40))");
		TestApps.sql("UPDATE BXM_SERVICE_CONTROL SET TRAN_LOCK = 0 WHERE OPERATION_NAME = 'record'");
		TestApps.sql("UPDATE BXM_SERVICE_CONTROL SET TRAN_AVAILABLE_END = '299912312359' WHERE OPERATION_NAME = 'fail'");
		// Still LOCKED, because the cached row wins over the updated table.
		assertEquals("RestrictedServiceOperationException BXME30005 Refused: RESTRICTED [LOCKED]", call(container, "record", "a", null));
		FrameworkInstance instance = ServiceCallTest.instance(container);
		instance.clearControlParameterCache("run-ops", "OpsService", "record");
		assertEquals("a", call(container, "record", "a", null));
		// Clearing only record's entry leaves fail's cached copy in place.
		assertEquals("RestrictedServiceOperationException BXME30005 Refused: RESTRICTED [SUSPENDED]", call(container, "fail", "a", null));
		// The no-argument call clears every entry, so fail now runs and ends in its own RUNE0001
		// error.
		instance.clearControlParameterCache();
		String failed = call(container, "fail", "a", null);
		assertTrue(failed, failed.startsWith("ApplicationException RUNE0001"));
	}

	@Test
	public void aRowWithoutSuspendWindowKeepsItsOtherColumns() throws Exception {
		// Only the listed columns are set, so both TRAN_SUSPEND columns stay NULL.
		TestApps.sql("INSERT INTO BXM_SERVICE_CONTROL (APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, TRAN_LOCK, TRAN_AVAILABLE_BEGIN,"
				+ " TRAN_AVAILABLE_END, AUTH_CHECK, AUDIT_LEVEL) VALUES (?, ?, ?, 0, ?, ?, 1, ?)", "run-ops", "OpsService", "nowindow", "200001010000", "299912312359", "A");
		// Each parameter class must still read the auth check and audit level from the row that
		// has no suspend window.
		ExtendedControlParameters extended = new ExtendedControlParameters();
		extended.loadControlParameters(TestApps.dataSource(), "run-ops", "OpsService", "nowindow");
		assertTrue(extended.isAuthCheck());
		assertEquals("A", extended.getAuditLevelString());
		SimpleControlParameters simple = new SimpleControlParameters();
		simple.loadControlParameters(TestApps.dataSource(), "run-ops", "OpsService", "nowindow");
		assertTrue(simple.isAuthCheck());
		assertEquals("A", simple.getAuditLevelString());
	}
}
