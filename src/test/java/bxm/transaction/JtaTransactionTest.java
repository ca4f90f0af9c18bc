/*
 * Runs the transaction tests on JTA: TestApps.jta binds Narayana's user transaction and manager in
 * a shared in-memory JNDI, and a synchronization registry and an OC4J manager are bound next to
 * them before the container starts, so each manager that looks them up finds them. The tests then
 * drive the forced save through the container, each server-specific JtaTransactionManager subclass
 * directly, and TransactionUtils and TransactionContext by hand. Row checks go through
 * DataSourceTransactionTest.exists, and Narayana's own status shows whether a transaction is still
 * open on the thread.
 */
package bxm.transaction;

import static bxm.transaction.DataSourceTransactionTest.exists;
import static bxm.transaction.DataSourceTransactionTest.forcedSaveCommitsOrRollsBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.commons.dbcp.managed.BasicManagedDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionSynchronizationRegistryImple;

import bxm.container.ApplicationContainer;
import bxm.test.TestApps;
import bxm.transaction.DataSourceTransactionTest.Insert;
import bxm.transaction.jta.JeusJtaTransactionManager;
import bxm.transaction.jta.JtaTransactionManager;
import bxm.transaction.jta.OC4JJtaTransactionManager;
import bxm.transaction.jta.WebLogicJtaTransactionManager;
import bxm.transaction.jta.WebSphereJtaTransactionManager;
import bxm.transaction.utils.TransactionUtils;
import oracle.j2ee.transaction.OC4JTransactionManager;

/** JTA transactions on Narayana, found through simple-jndi or the server stand-ins (stubs/servers). */
public class JtaTransactionTest {

	/**
	 * The process-wide Narayana manager; its status is read to prove that a transaction began or
	 * has fully ended on this thread.
	 */
	private static TransactionManager narayana;

	private static ApplicationContainer container;

	@BeforeClass
	public static void start() throws Exception {
		// Must run first: it sets the initial context factory, so the InitialContext below and the
		// container's lookups share one in-memory JNDI.
		TestApps.jta();
		narayana = com.arjuna.ats.jta.TransactionManager.transactionManager();
		System.setProperty("bxm.system.use.bean.datasource", "true");
		InitialContext jndi = new InitialContext();
		jndi.bind(JtaTransactionManager.DEFAULT_TRANSACTION_SYNCHRONIZATION_REGISTRY_NAME, new TransactionSynchronizationRegistryImple());
		jndi.bind(OC4JJtaTransactionManager.OC4J_TRANSACTION_MANAGER_NAME, new OC4JTransactionManager());
		// The container starts only after the JNDI bindings exist, since its transaction manager
		// is looked up during start.
		container = TestApps.start("configs/standalone.xml", TestApps.home("tx-app"));
		TestApps.sql("CREATE TABLE IF NOT EXISTS TX_T (ID INT PRIMARY KEY)");
		// Seeds the forced-transaction row for txapp/TxService/save, which the forced test needs
		// before its first request.
		TestApps.sql(DataSourceTransactionTest.CONTROL);
	}

	@AfterClass
	public static void stop() {
		container.clearDeployHome();
	}

	@Test
	public void forcedTransactionCommitsOrRollsBackTheOperation() throws Exception {
		// the JEUS stand-in is on the test class path, so the factory picks its manager
		assertTrue(TransactionManagerFactory.getPlatformJtaTransactionManager() instanceof JeusJtaTransactionManager);
		forcedSaveCommitsOrRollsBack(container, "JtaTransactionManager");
		// After one commit and one rollback, no transaction may be left on the thread.
		assertEquals(Status.STATUS_NO_TRANSACTION, narayana.getStatus());
	}

	@Test
	public void serverManagersInitializeOnTheirStandIns() throws Exception {
		// Kept in a variable so that, after the loop, the test can check which manager it
		// resolved.
		OC4JJtaTransactionManager oc4j = new OC4JJtaTransactionManager();
		for (JtaTransactionManager tm : new JtaTransactionManager[] { new JtaTransactionManager(), new WebLogicJtaTransactionManager(),
				new WebSphereJtaTransactionManager(), oc4j }) {
			// The class name is the failure message, so a failing initialize names its subclass.
			assertTrue(tm.getClass().getName(), tm.initialize());
			TransactionStatus status = tm.getTransaction(null);
			assertTrue(status.isNewTransaction());
			assertEquals(Status.STATUS_ACTIVE, narayana.getStatus());
			// Rolling back leaves the thread without a transaction, so the next manager's
			// getTransaction starts a new one instead of joining.
			tm.rollback(status);
			assertEquals(Status.STATUS_NO_TRANSACTION, narayana.getStatus());
		}
		// The OC4J manager resolved the instance bound in start().
		assertTrue(oc4j.getTransactionManager() instanceof OC4JTransactionManager);
	}

	@Test
	public void utilsAndContextsCommitAndRollBackProgrammatically() throws Exception {
		// The managed data source enlists its XA connections in Narayana's current transaction;
		// Insert finds no bound holder under JTA and falls back to ds.getConnection, which then
		// joins that transaction.
		BasicManagedDataSource ds = new BasicManagedDataSource();
		ds.setTransactionManager(narayana);
		ds.setXaDataSourceInstance(TestApps.dataSource());

		TransactionUtils.begin();
		new Insert(ds, 30, false).transactionalProcess();
		// The second begin suspends the outer transaction: 31 is committed by the next commit,
		// while the rollback after it drops only 30.
		TransactionUtils.begin(); // REQUIRES_NEW
		new Insert(ds, 31, false).transactionalProcess();
		TransactionUtils.commit();
		TransactionUtils.rollback();
		// Both transactions have ended, so none is still marked as created.
		assertFalse(TransactionUtils.isCreatedTransaction());
		assertFalse(exists(30));
		assertTrue(exists(31));

		TransactionContext ctx = TransactionContextFactory.createJtaTransactionContext(Propagation.REQUIRED);
		ctx.execute(new Insert(ds, 32, false));
		assertTrue(exists(32));
		try {
			// Insert 33 throws after its insert; onException marks the status rollback-only and
			// rethrows, so the row is gone and the exception reaches the caller.
			ctx.execute(new Insert(ds, 33, true));
			fail();
		} catch (IllegalStateException expected) {
		}
		assertFalse(exists(33));
	}
}
