/*
 * Test service that inserts ids into TX_T so that tests can see which rows survive each
 * transaction setting. save inserts one id, then either fails or reports the class of the current
 * transaction manager. woven calls five annotated methods in turn, each with its own id, catches
 * what each one throws and lists the exception names. Every write goes through insert, which uses
 * the connection bound to the txds datasource when there is one.
 */
package txapp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import bxm.container.ApplicationContextTrace;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;
import bxm.transaction.Propagation;
import bxm.transaction.annotation.TransactionalOperation;
import bxm.transaction.jdbc.ConnectionHolder;
import bxm.transaction.support.TransactionSynchronizationManager;

@BxmService("TxService")
public class TxService {

	/** SQL on the transaction's connection: the one the datasource manager bound to txds, else a txds connection (enlisted in JTA). */
	static void insert(int id) {
		try {
			DataSource ds = ApplicationContextTrace.getCurrentApplication().getDataSource("txds").getDatasource();
			// Null means no connection is bound to this datasource, and a fresh one is taken from
			// the datasource instead.
			ConnectionHolder holder = (ConnectionHolder) TransactionSynchronizationManager.getResource(ds);
			Connection con = holder != null ? holder.getConnection() : ds.getConnection();
			try {
				PreparedStatement ps = con.prepareStatement("INSERT INTO TX_T (ID) VALUES (?)");
				ps.setInt(1, id);
				ps.executeUpdate();
				ps.close();
			} finally {
				// Only a connection opened here is closed; a bound connection is left open for the
				// transaction that holds it.
				if (holder == null) con.close();
			}
		} catch (SQLException e) {
			// Wrapping turns SQL failures into unchecked exceptions, so callers and annotated
			// methods see a runtime exception.
			throw new IllegalStateException(e);
		}
	}

	/** Forced transactional by BXM_SERVICE_CONTROL in the tests; returns the manager's class name as mode. */
	@BxmServiceOperation("save")
	public TxIn save(TxIn in) {
		// The row is written before the mode is checked, so a fail run shows whether this insert
		// was undone.
		insert(Integer.parseInt(in.getId()));
		if ("fail".equals(in.getMode())) throw new IllegalStateException("fail");
		// Mode becomes the simple class name of the current transaction manager, for example the
		// name of the JTA or datasource manager class in use.
		in.setMode(TransactionSynchronizationManager.getCurrentTransactionManagerClass().getSimpleName());
		return in;
	}

	/** Runs the woven methods from id on; mode returns the simple names of what each threw. */
	@BxmServiceOperation("woven")
	public TxIn woven(TxIn in) {
		int id = Integer.parseInt(in.getId());
		StringBuilder thrown = new StringBuilder();
		// Each step has its own try, so one throw doesn't stop the rest. With id 10, required
		// writes 10 and requiresNew writes 11, then noRollback, rollbackFor, checked and mandatory
		// use 12, 13, 14 and 15.
		for (int i = 0; i < 5; i++) {
			try {
				if (i == 0) required(id); else if (i == 1) noRollback(id + 2); else if (i == 2) rollbackFor(id + 3);
				else if (i == 3) checked(id + 4); else mandatory(id + 5);
			} catch (Throwable th) {
				thrown.append(th.getClass().getSimpleName()).append(' ');
			}
		}
		// trim removes the trailing space after the last name; mode is empty when nothing threw.
		in.setMode(thrown.toString().trim());
		return in;
	}

	@TransactionalOperation
	public void required(int id) {
		insert(id);
		requiresNew(id + 1);
		// Thrown after requiresNew has returned, so id+1 was written in its own transaction while
		// id stays in the outer one that fails.
		throw new IllegalStateException("outer fails after the inner transaction committed");
	}

	@TransactionalOperation(propagation = Propagation.REQUIRES_NEW)
	public void requiresNew(int id) {
		insert(id);
	}

	/**
	 * Throws exactly the type named in noRollbackFor after inserting, so a test can check that
	 * setting against the row.
	 */
	@TransactionalOperation(noRollbackFor = IllegalArgumentException.class)
	public void noRollback(int id) {
		insert(id);
		throw new IllegalArgumentException();
	}

	/**
	 * IOException is checked and is named in rollbackFor, unlike the one thrown by checked below.
	 */
	@TransactionalOperation(rollbackFor = IOException.class)
	public void rollbackFor(int id) throws IOException {
		insert(id);
		throw new IOException();
	}

	/**
	 * FileNotFoundException is a checked subclass of IOException, thrown here with no rollbackFor,
	 * as the counterpart to rollbackFor.
	 */
	@TransactionalOperation
	public void checked(int id) throws IOException {
		insert(id);
		throw new FileNotFoundException();
	}

	/**
	 * woven calls this last, after the other four methods have each thrown.
	 */
	@TransactionalOperation(propagation = Propagation.MANDATORY)
	public void mandatory(int id) {
		insert(id);
	}
}
