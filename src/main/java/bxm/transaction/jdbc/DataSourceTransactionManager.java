/*
 * Runs local JDBC transactions on one DataSource through a ConnectionHolder bound to the current
 * thread under the DataSource key. doGetTransaction picks up any holder already bound. doBegin
 * takes or reuses a connection, turns auto-commit off, applies read-only, isolation and timeout,
 * then binds a holder it created. doSuspend and doResume unbind and rebind the holder, while
 * doCleanupAfterCompletion undoes the connection settings and closes the connection only when this
 * transaction opened it. The transaction object records what must be restored and serves JDBC
 * savepoints for nested work.
 */
package bxm.transaction.jdbc;

import bxm.common.util.SystemUtils;
import bxm.transaction.CannotCreateTransactionException;
import bxm.transaction.Isolation;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.SavepointManager;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionException;
import bxm.transaction.TransactionSystemException;
import bxm.transaction.TransactionTimeoutException;
import bxm.transaction.TransactionUsageException;
import bxm.transaction.support.DefaultTransactionStatus;
import bxm.transaction.support.ResourceTransactionManager;
import bxm.transaction.support.SmartTransactionObject;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 하나의 DataSource 에 대한 로컬 JDBC 트랜잭션 매니저.
 * 트랜잭션 커넥션은 DataSource 를 키로 스레드에 바인딩되므로 매니저 인스턴스가 달라도 같은 트랜잭션에 참여한다.
 * NESTED 는 JDBC 세이브포인트로 처리한다.
 * </pre>
 */
public class DataSourceTransactionManager extends PlatformTransactionManager implements ResourceTransactionManager {

	private static final long serialVersionUID = 4197547237373916213L;

	private static final Logger logger = LoggerFactory.getLogger(DataSourceTransactionManager.class);

	/**
	 * Transient, so a deserialized manager has no DataSource, and obtainDataSource then throws.
	 */
	private transient DataSource dataSource;

	public DataSourceTransactionManager() {
	}

	public DataSourceTransactionManager(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Object getResourceFactory() {
		return this.dataSource;
	}

	@Override
	public boolean initialize() {
		if (this.dataSource == null) {
			logger.error("DataSourceTransactionManager initialization failed: no DataSource is set.");
			return false;
		}
		return true;
	}

	/**
	 * Throws instead of returning null, so every operation fails with a usage error when no
	 * DataSource is configured.
	 */
	private DataSource obtainDataSource() {
		if (this.dataSource == null) {
			throw new TransactionUsageException("No DataSource set on DataSourceTransactionManager");
		}
		return this.dataSource;
	}

	@Override
	protected Object doGetTransaction() {
		DataSourceTransactionObject txObject = new DataSourceTransactionObject();
		// Any holder already bound for this DataSource is attached but marked not new, so this
		// transaction neither closes nor unbinds it unless doBegin replaces it.
		txObject.setConnectionHolder((ConnectionHolder) TransactionSynchronizationManager.getResource(obtainDataSource()), false);
		return txObject;
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		DataSourceTransactionObject txObject = (DataSourceTransactionObject) transaction;
		// A bound holder counts as an existing transaction only after doBegin has flagged it
		// active.
		return txObject.connectionHolder != null && txObject.connectionHolder.isTransactionActive();
	}

	@Override
	protected void doBegin(Object transaction, TransactionAttributes attrs) {
		DataSourceTransactionObject txObject = (DataSourceTransactionObject) transaction;
		Connection con = null;

		try {
			// A fresh connection is taken when nothing is bound or the bound holder is already
			// tied to a transaction; otherwise the bound connection is reused.
			if (txObject.connectionHolder == null || txObject.connectionHolder.isSynchronizedWithTransaction()) {
				Connection newCon = obtainDataSource().getConnection();
				logger.debug("Acquired Connection [{}] for JDBC transaction", newCon);
				txObject.setConnectionHolder(new ConnectionHolder(newCon), true);
			}

			txObject.connectionHolder.setSynchronizedWithTransaction(true);
			con = txObject.connectionHolder.getConnection();

			// The flag is recorded so that cleanup turns read-only off again.
			if (attrs.isReadOnlyAttribute()) {
				con.setReadOnly(true);
				txObject.readOnly = true;
			}
			Isolation isolation = attrs.getIsolationAttribute();
			if (isolation != null && isolation != Isolation.DEFAULT) {
				// The old level is saved only when it differs, so cleanup restores isolation only
				// if it was actually changed.
				int currentIsolation = con.getTransactionIsolation();
				if (currentIsolation != isolation.value()) {
					txObject.previousIsolationLevel = currentIsolation;
					con.setTransactionIsolation(isolation.value());
				}
			}

			// With auto-commit on, each statement would commit on its own; the flag tells cleanup
			// to switch it back on.
			if (con.getAutoCommit()) {
				txObject.mustRestoreAutoCommit = true;
				con.setAutoCommit(false);
			}

			// The holder is marked active only after the connection is configured, so a failure
			// above never leaves an active holder.
			txObject.connectionHolder.setTransactionActive(true);

			// Only positive timeouts set a deadline; zero or negative values leave the holder
			// without one.
			if (attrs.getTimeoutAttribute() > 0) {
				txObject.connectionHolder.setTimeoutInSeconds(attrs.getTimeoutAttribute());
			}

			// Only a holder created here is bound; a reused holder is already bound under the same
			// key.
			if (txObject.newConnectionHolder) {
				TransactionSynchronizationManager.bindResource(obtainDataSource(), txObject.connectionHolder);
			}
		} catch (Throwable ex) {
			// Only a connection opened here is closed. con is null when the failure came before it
			// was read, and closeConnection tolerates null.
			if (txObject.newConnectionHolder) {
				closeConnection(con);
				txObject.setConnectionHolder(null, false);
			}
			throw new CannotCreateTransactionException("Could not open JDBC Connection for transaction", ex);
		}
	}

	@Override
	protected Object doSuspend(Object transaction) {
		DataSourceTransactionObject txObject = (DataSourceTransactionObject) transaction;
		// The holder is detached from this transaction object and the unbound holder is returned;
		// doResume binds that same object back under the DataSource key.
		txObject.setConnectionHolder(null, false);
		return TransactionSynchronizationManager.unbindResource(obtainDataSource());
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		TransactionSynchronizationManager.bindResource(obtainDataSource(), suspendedResources);
	}

	/**
	 * A transaction past its timeout is rolled back instead and reported as
	 * TransactionTimeoutException.
	 */
	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		DataSourceTransactionObject txObject = (DataSourceTransactionObject) status.getTransaction();
		Connection con = txObject.connectionHolder.getConnection();
		// The deadline is checked only here, at commit. An expired transaction is rolled back
		// first, so its work is discarded before the timeout exception is raised.
		if (txObject.connectionHolder.isDeadlinePassed()) {
			doRollback(status);
			throw new TransactionTimeoutException("Transaction timed out: JDBC transaction on Connection [" + con + "] rolled back");
		}
		logger.debug("Committing JDBC transaction on Connection [{}]", con);
		try {
			con.commit();
		} catch (SQLException ex) {
			throw new TransactionSystemException("Could not commit JDBC transaction", ex);
		}
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		DataSourceTransactionObject txObject = (DataSourceTransactionObject) status.getTransaction();
		Connection con = txObject.connectionHolder.getConnection();
		logger.debug("Rolling back JDBC transaction on Connection [{}]", con);
		try {
			con.rollback();
		} catch (SQLException ex) {
			throw new TransactionSystemException("Could not roll back JDBC transaction", ex);
		}
	}

	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		DataSourceTransactionObject txObject = (DataSourceTransactionObject) status.getTransaction();
		logger.debug("Setting JDBC transaction [{}] rollback-only", txObject.connectionHolder.getConnection());
		// The mark lives on the shared holder, so every transaction object using this connection
		// sees it through isRollbackOnly.
		txObject.connectionHolder.setRollbackOnly(true);
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		DataSourceTransactionObject txObject = (DataSourceTransactionObject) transaction;

		// A reused holder stays bound, because it belongs to whoever bound it.
		if (txObject.newConnectionHolder) {
			TransactionSynchronizationManager.unbindResource(obtainDataSource());
		}

		Connection con = txObject.connectionHolder.getConnection();
		// Settings are undone in the reverse order of doBegin. A failure is only logged, so the
		// connection is still released below.
		try {
			if (txObject.mustRestoreAutoCommit) {
				con.setAutoCommit(true);
			}
			if (txObject.previousIsolationLevel != null) {
				con.setTransactionIsolation(txObject.previousIsolationLevel);
			}
			if (txObject.readOnly) {
				con.setReadOnly(false);
			}
		} catch (Throwable ex) {
			logger.debug("Could not reset JDBC Connection after transaction", ex);
		}

		// A connection opened here is closed and its holder cleared, which makes the holder void;
		// a reused holder is only reset and keeps its connection.
		if (txObject.newConnectionHolder) {
			logger.debug("Releasing JDBC Connection [{}] after transaction", con);
			closeConnection(con);
			txObject.connectionHolder.clear();
		} else {
			txObject.connectionHolder.reset();
		}
	}

	/**
	 * Accepts null, and close failures are logged rather than thrown, so cleanup can finish.
	 */
	private static void closeConnection(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (Throwable ex) {
				logger.debug("Could not close JDBC Connection", ex);
			}
		}
	}

	/**
	 * Transaction object: the bound connection holder and what to restore on the connection.
	 */
	private static class DataSourceTransactionObject implements SmartTransactionObject, SavepointManager {

		private ConnectionHolder connectionHolder;

		/**
		 * True when doBegin opened the connection, which makes this transaction responsible for
		 * binding, unbinding and closing it.
		 */
		private boolean newConnectionHolder;

		private boolean mustRestoreAutoCommit;

		private boolean readOnly;

		/**
		 * Null means the isolation level was left unchanged.
		 */
		private Integer previousIsolationLevel;

		private int savepointCounter = 0;

		/**
		 * A random identifier fixed for the life of this transaction object.
		 */
		private final String tranId = SystemUtils.generateRandomUUID();

		void setConnectionHolder(ConnectionHolder connectionHolder, boolean newConnectionHolder) {
			this.connectionHolder = connectionHolder;
			this.newConnectionHolder = newConnectionHolder;
		}

		@Override
		public boolean isRollbackOnly() {
			return this.connectionHolder != null && this.connectionHolder.isRollbackOnly();
		}

		@Override
		public void flush() {
			flushSynchronizations();
		}

		@Override
		public String getTranId() {
			return this.tranId;
		}

		@Override
		public Object createSavepoint() throws TransactionException {
			try {
				// The counter is incremented before use and never decremented, so savepoints in
				// one transaction are named SAVEPOINT_1, SAVEPOINT_2 and so on, each unique.
				this.savepointCounter++;
				return this.connectionHolder.getConnection().setSavepoint("SAVEPOINT_" + this.savepointCounter);
			} catch (Throwable ex) {
				throw new CannotCreateTransactionException("Could not create JDBC savepoint", ex);
			}
		}

		@Override
		public void rollbackToSavepoint(Object savepoint) throws TransactionException {
			try {
				this.connectionHolder.getConnection().rollback((Savepoint) savepoint);
				// Rolling back to the savepoint undoes the nested work, so the rollback-only mark
				// is cleared and the outer transaction may still commit.
				this.connectionHolder.setRollbackOnly(false);
			} catch (Throwable ex) {
				throw new TransactionSystemException("Could not roll back to JDBC savepoint", ex);
			}
		}

		@Override
		public void releaseSavepoint(Object savepoint) throws TransactionException {
			try {
				this.connectionHolder.getConnection().releaseSavepoint((Savepoint) savepoint);
			} catch (Throwable ex) {
				// Release failures are only logged, not thrown.
				logger.debug("Could not explicitly release JDBC savepoint", ex);
			}
		}
	}
}
