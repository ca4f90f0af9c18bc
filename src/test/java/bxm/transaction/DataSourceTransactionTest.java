package bxm.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.test.TestApps;
import bxm.transaction.interceptor.TransactionalProcessor;
import bxm.transaction.jdbc.ConnectionHolder;
import bxm.transaction.support.TransactionSynchronizationManager;

/** Transactions of the datasource manager (-Dbxm.system.tm.datasource): forced by control parameters, woven, programmatic. */
public class DataSourceTransactionTest {

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("bxm.system.tm.datasource", "txds");
		System.setProperty("bxm.system.use.bean.datasource", "true");
		TestApps.narayanaStores(); // the pool of txDataSource starts Narayana
		container = TestApps.start("configs/standalone.xml", TestApps.home("tx-app"));
		TestApps.sql("CREATE TABLE IF NOT EXISTS TX_T (ID INT PRIMARY KEY)");
		TestApps.sql(CONTROL);
	}

	/** Forces a transaction around txapp/TxService/save (the date columns must be set). */
	static final String CONTROL = "INSERT INTO BXM_SERVICE_CONTROL (APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, TRAN_AVAILABLE_BEGIN, TRAN_AVAILABLE_END,"
			+ " TRAN_SUSPEND_BEGIN, TRAN_SUSPEND_END, FRCD_TRANSACTIONAL) VALUES ('txapp', 'TxService', 'save', '200001010000', '299912312359', '200001010000', '200001010000', 1)";

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	/** Runs txapp/TxService/op through the configured JSON resolver and ServiceExecutor. */
	static Object run(ApplicationContainer container, String op, int id, String mode) throws Exception {
		return ServiceExecutor.execute(container, TestApps.request(container, "{\"header\":{\"application\":\"txapp\",\"service\":\"TxService\","
				+ "\"operation\":\"" + op + "\"},\"TxIn\":{\"id\":\"" + id + "\",\"mode\":\"" + mode + "\"}}"));
	}

	static Object mode(Object out) throws Exception {
		return out.getClass().getMethod("getMode").invoke(out);
	}

	static boolean exists(int id) throws Exception {
		return !TestApps.query("SELECT ID FROM TX_T WHERE ID = ?", id).isEmpty();
	}

	/** The forced save runs under the named manager: it commits row 1, and its failure rolls row 2 back. */
	static void forcedSaveCommitsOrRollsBack(ApplicationContainer container, String manager) throws Exception {
		assertEquals(manager, mode(run(container, "save", 1, "ok")));
		assertTrue(exists(1));
		try {
			run(container, "save", 2, "fail");
			fail();
		} catch (Exception expected) {
		}
		assertFalse(exists(2));
	}

	@Test
	public void forcedTransactionCommitsOrRollsBackTheOperation() throws Exception {
		forcedSaveCommitsOrRollsBack(container, "DataSourceTransactionManager");
	}

	@Test
	public void wovenMethodsFollowPropagationAndRollbackRules() throws Exception {
		Object out = run(container, "woven", 10, "");
		assertEquals("IllegalStateException IllegalArgumentException IOException FileNotFoundException IllegalTransactionStateException",
				mode(out));
		// REQUIRED rolled back, its REQUIRES_NEW inner committed; noRollbackFor commits; rollbackFor
		// rolls back a checked exception, which otherwise commits and keeps its subclass of the declared
		// type; MANDATORY without a transaction fails
		assertFalse(exists(10));
		assertTrue(exists(11));
		assertTrue(exists(12));
		assertFalse(exists(13));
		assertTrue(exists(14));
		assertFalse(exists(15));
	}

	@Test
	public void contextsCommitAndRollBackProgrammatically() throws Throwable {
		DataSource ds = TestApps.dataSource();
		TransactionContext ctx = TransactionContextFactory.createJdbcTransactionContext(ds, Propagation.REQUIRED);
		ctx.execute(new Insert(ds, 20, false));
		assertTrue(exists(20));
		try {
			ctx.execute(new Insert(ds, 21, true));
			fail();
		} catch (IllegalStateException expected) {
		}
		assertFalse(exists(21));
		ctx.execute(new Insert(ds, 22, false) {
			public Integer transactionalProcess() throws Exception {
				super.transactionalProcess();
				TransactionContextFactory.createJdbcTransactionContext(ds, Propagation.REQUIRES_NEW).execute(new Insert(ds, 23, false));
				ctx.setRollbackOnly();
				return null;
			}
		});
		assertFalse(exists(22));
		assertTrue(exists(23));
		TransactionAttributes attrs = TransactionAttributes.defaultTransactionAttributes();
		try {
			TransactionContextFactory.createJdbcTransactionContext(ds, attrs).executeWithAttributes(new Insert(ds, 24, true));
			fail();
		} catch (IllegalStateException expected) {
		}
		assertFalse(exists(24));
	}

	/** Inserts id on the connection bound to the transaction (else one of ds, for JTA), then fails if asked; onException marks rollback and rethrows. */
	static class Insert implements TransactionalProcessor<Integer> {

		final DataSource ds;
		final int id;
		final boolean fail;

		Insert(DataSource ds, int id, boolean fail) {
			this.ds = ds;
			this.id = id;
			this.fail = fail;
		}

		public Integer transactionalProcess() throws Exception {
			ConnectionHolder holder = (ConnectionHolder) TransactionSynchronizationManager.getResource(ds);
			Connection con = holder != null ? holder.getConnection() : ds.getConnection();
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO TX_T (ID) VALUES (?)")) {
				ps.setInt(1, id);
				ps.executeUpdate();
			} finally {
				if (holder == null) {
					con.close();
				}
			}
			if (fail) {
				throw new IllegalStateException("fail");
			}
			return id;
		}

		public Integer onException(TransactionStatus status, Throwable th) throws Throwable {
			status.setRollbackOnly();
			throw th;
		}
	}
}
