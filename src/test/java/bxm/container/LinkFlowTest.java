/*
 * Starts a link-app container under JTA, then seeds link flow definitions and a work table,
 * T9_LINK. The tests drive GenericServiceLinkExecutor with resolved requests whose transaction
 * code names a link. TrxControls maps each code to the operation it runs, so control parameters
 * load for that operation. The tests check output mapping between steps, rollback of a whole flow,
 * a step in its own new transaction committing alone, service control applied to a later step, and
 * the errors for links that cannot be resolved. Rows stored under each key in T9_LINK show what
 * committed.
 */
package bxm.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.Status;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.instance.LinkTrxProcessException;
import bxm.instance.NestedCheckedException;
import bxm.instance.RestrictedServiceOperationException;
import bxm.instance.context.control.SimpleControlParameters;
import bxm.omm.root.IOmmObject;
import bxm.request.ResolvedRequest;
import bxm.test.TestApps;

/** Link flows: a chain of link-app operations defined in BXM_LINK_FLOW_MAIN/DETAIL, under JTA. */
public class LinkFlowTest {

	/** The deployer's control parameters: keyed by transaction code, each code naming an application operation. */
	public static class TrxControls extends SimpleControlParameters {

		/**
		 * Six codes run save, LNKC runs whoami and LNKD runs stamp.
		 */
		private static final Map<String, String[]> TRX = new HashMap<String, String[]>();

		static {
			for (String code : new String[] { "LNK01", "LNK02", "LNK03", "LNK04", "LNKA", "LNKB" }) {
				TRX.put(code, new String[] { "link-app", "LinkService", "save" });
			}
			TRX.put("LNKC", new String[] { "link-app", "LinkService", "whoami" });
			TRX.put("LNKD", new String[] { "link-app", "LinkService", "stamp" });
		}

		/**
		 * The service and operation names passed in are ignored: the trxCode must be a key of TRX,
		 * and its mapped triple is loaded instead.
		 */
		@Override
		public void loadControlParameters(DataSource ds, String trxCode, String serviceName, String operationName) {
			String[] op = TRX.get(trxCode);
			super.loadControlParameters(ds, op[0], op[1], op[2]);
		}
	}

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		// JTA is prepared before the container starts.
		TestApps.jta();
		container = TestApps.start("configs/link-instance.xml", TestApps.home("link-app"));
		// LNK0100 starts at LNKA, and its output is mapped from LNKB. Step 1 (LNKA) is the start
		// step in 1TX. Step 2 (LNKB) maps its input from LNKA, has LINK_BEF_CHECK_YN set and names
		// linkCheck. LNK0200 copies both steps but sets step 1 to NTX.
		for (String statement : new String[] { "CREATE TABLE T9_LINK(K VARCHAR(20), V VARCHAR(20))",
				"INSERT INTO BXM_LINK_FLOW_MAIN VALUES ('DEFAULT','LNK0100','LNKA','Y','M','[{\"source\":\"LNKB\",\"type\":\"A\"}]','N',NULL)",
				"INSERT INTO BXM_LINK_FLOW_DETAIL VALUES ('DEFAULT','LNK0100',1,'LNKA','1TX','Y','N',NULL,'B',NULL,'S','N','N',NULL)",
				"INSERT INTO BXM_LINK_FLOW_DETAIL VALUES ('DEFAULT','LNK0100',2,'LNKB','1TX','N','N',NULL,'M',"
						+ "'[{\"source\":\"LNKA\",\"type\":\"A\"}]','S','Y','N','linkCheck')",
				// LNK02: the same steps, the first in a new transaction of its own
				"INSERT INTO BXM_LINK_FLOW_MAIN SELECT DOMAIN_ID,'LNK0200',LINK_START_TRX_CD,USE_YN,LINK_OUTPUT_MAPPING_TYPE,"
						+ "LINK_OUTPUT_MAPPING_CTT,LINK_OUTPUT_CHECK_YN,LINK_OUTPUT_FQN FROM BXM_LINK_FLOW_MAIN WHERE LINK_MAIN_CD='LNK0100'",
				"INSERT INTO BXM_LINK_FLOW_DETAIL SELECT DOMAIN_ID,'LNK0200',LINK_SEQ,TRX_CD,CASE LINK_SEQ WHEN 1 THEN 'NTX' ELSE TRAN_PROC_CD END,"
						+ "START_YN,INPUT_CHECK_YN,INPUT_CHECK_CTT,INPUT_MAPPING_TYPE,INPUT_MAPPING_CTT,OUTPUT_TYPE,LINK_BEF_CHECK_YN,"
						+ "LINK_AFT_CHECK_YN,LINK_CHECK_FQN FROM BXM_LINK_FLOW_DETAIL WHERE LINK_MAIN_CD='LNK0100'",
				// LNK03: step 2 answers the operation name it runs under
				"INSERT INTO BXM_LINK_FLOW_MAIN VALUES ('DEFAULT','LNK0300','LNKA','Y','M','[{\"source\":\"LNKC\",\"type\":\"A\"}]','N',NULL)",
				"INSERT INTO BXM_LINK_FLOW_DETAIL VALUES ('DEFAULT','LNK0300',1,'LNKA','1TX','Y','N',NULL,'B',NULL,'S','N','N',NULL)",
				"INSERT INTO BXM_LINK_FLOW_DETAIL VALUES ('DEFAULT','LNK0300',2,'LNKC','1TX','N','N',NULL,'B',NULL,'S','N','N',NULL)",
				// LNK04: a single step whose operation takes no input
				"INSERT INTO BXM_LINK_FLOW_MAIN VALUES ('DEFAULT','LNK0400','LNKD','Y','B',NULL,'N',NULL)",
				"INSERT INTO BXM_LINK_FLOW_DETAIL VALUES ('DEFAULT','LNK0400',1,'LNKD','1TX','Y','N',NULL,'B',NULL,'S','N','N',NULL)" }) {
			TestApps.sql(statement);
		}
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	/** What an endpoint does: resolves the request, then hands a link transaction code to the link executor. */
	private static IOmmObject link(String trxCode, String type, String key, String val) throws Exception {
		ResolvedRequest request = TestApps.request(container, "{\"header\":{\"application\":\"link-app\",\"service\":\"LinkService\","
				+ "\"operation\":\"save\",\"sysTypFlag\":\"D\"},\"LinkMsg\":{\"key\":\"" + key + "\",\"val\":\"" + val + "\"}}");
		// The trxCode and the link type replace what the JSON header implies.
		request.trxCode = trxCode;
		request.linkTrxTypeCd = type;
		// The link control bean name, used by the "C" calls.
		request.linkCtrlFqn = "linkCheck";
		return GenericServiceLinkExecutor.execute(container, request);
	}

	private static List<String> rows(String key) throws Exception {
		// Ordered by V, so the lists compare deterministically.
		return TestApps.query("SELECT V FROM T9_LINK WHERE K = ? ORDER BY V", key);
	}

	@Test
	public void runsTheStepsInOneTransactionAndMapsTheOutputs() throws Exception {
		IOmmObject out = link("LNK01", "L", "k1", "a");
		// step 2 got step 1's output; step 2's output was mapped onto the start step's output
		assertEquals("a++", out.get("val"));
		// Row "a" comes from step 1 and row "a+" from step 2, whose output "a++" became the flow's
		// result.
		assertEquals(Arrays.asList("a", "a+"), rows("k1"));
		// a link control bean names the link
		assertEquals("b++", link("LNK01", "C", "k5", "b").get("val"));
		assertEquals(Arrays.asList("b", "b+"), rows("k5"));
	}

	@Test
	public void aFailingStepRollsTheWholeFlowBack() throws Exception {
		try {
			// The value "bad" makes a step fail.
			link("LNK01", "L", "k2", "bad");
			fail();
		} catch (NestedCheckedException e) {
			assertTrue(e.getCause() instanceof LinkTrxProcessException);
			assertEquals("LNK0100", ((LinkTrxProcessException) e.getCause()).getLinkMainCd());
		}
		// Nothing under k2 committed, so both steps were rolled back together.
		assertEquals(Collections.emptyList(), rows("k2"));
		try {
			link("LNK02", "L", "k4", "bad");
			fail();
		} catch (NestedCheckedException e) {
			// In LNK02, step 1 runs in NTX: its "bad" row commits before step 2 fails.
			assertEquals("LNK0200", ((LinkTrxProcessException) e.getCause()).getLinkMainCd());
		}
		// the step run in a new transaction committed on its own
		assertEquals(Arrays.asList("bad"), rows("k4"));
		// The failure leaves no transaction bound to the thread.
		assertEquals(Status.STATUS_NO_TRANSACTION, com.arjuna.ats.jta.TransactionManager.transactionManager().getStatus());
	}

	@Test
	public void laterStepsRunUnderTheirOwnTraceContext() throws Exception {
		// Step 2 runs LNKC, whose output, mapped through, names the operation it ran under.
		assertEquals("whoami", link("LNK03", "L", "k6", "d").get("val"));
		// Locks whoami through service control. The cache is cleared next, so the new row is read.
		TestApps.sql("INSERT INTO BXM_SERVICE_CONTROL (APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, TRAN_LOCK, TRAN_AVAILABLE_BEGIN,"
				+ " TRAN_AVAILABLE_END, TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END) VALUES ('link-app', 'LinkService', 'whoami', 1, '200001010000',"
				+ " '299912312359', '200001010000', '200001010000')");
		ServiceCallTest.instance(container).clearControlParameterCache();
		try {
			link("LNK03", "L", "k7", "e");
			fail();
		} catch (NestedCheckedException e) {
			assertTrue(e.getCause() instanceof RestrictedServiceOperationException);
			assertTrue(e.getMessage(), e.getMessage().endsWith("[RESTRICTED [LOCKED]]."));
		}
		// Step 1's row under k7 was rolled back along with the refused step.
		assertEquals(Collections.emptyList(), rows("k7"));
	}

	@Test
	public void aStepWhoseOperationTakesNoInputRunsWithout() throws Exception {
		// LNKD's stamp takes no input, yet the flow still passes the request in and maps stamp's
		// output back.
		assertEquals("stamp", link("LNK04", "L", "k8", "f").get("val"));
	}

	@Test
	public void refusesUnknownLinks() throws Exception {
		// The expected main codes: "NOPE" with type L gives "NOPE00", as LNK01 gives LNK0100.
		// LNK01 with type B reports "LNK01" itself. Neither call resolves.
		for (String[] call : new String[][] { { "NOPE", "L", "NOPE00" }, { "LNK01", "B", "LNK01" } }) {
			try {
				link(call[0], call[1], "k3", "c");
				fail(call[0]);
			} catch (LinkTrxProcessException e) {
				assertEquals(call[2], e.getLinkMainCd());
			}
		}
		// No row under k3: each refusal came before any step ran.
		assertEquals(Collections.emptyList(), rows("k3"));
	}
}
