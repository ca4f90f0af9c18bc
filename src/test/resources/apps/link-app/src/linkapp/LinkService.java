/*
 * save writes a message to T9_LINK through an H2 XA connection enlisted in the JTA transaction
 * current on the thread, so the row commits or rolls back with that transaction, and it echoes the
 * value with "+" appended. whoami reports the operation name of the current trace context, and
 * stamp takes no input.
 */
package linkapp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.XAConnection;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.h2.jdbcx.JdbcDataSource;

import bxm.common.ContextTrace;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

@BxmService("LinkService")
public class LinkService {

	/** Stores the message in T9_LINK through an XA connection enlisted in the current JTA transaction. */
	@BxmServiceOperation("save")
	public LinkMsg save(LinkMsg in) throws Exception {
		// Needs a transaction active on the thread; without one, getTransaction returns null and
		// the enlist call below fails.
		TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:comp/TransactionManager");
		JdbcDataSource ds = new JdbcDataSource();
		// Names the same in-memory database "bxm" the tests use, so their queries see the row once
		// it commits.
		ds.setURL("jdbc:h2:mem:bxm");
		ds.setUser("sa");
		final XAConnection xa = ds.getXAConnection();
		Transaction tx = tm.getTransaction();
		tx.enlistResource(xa.getXAResource());
		// The XA connection must outlive this method, since the transaction completes after save
		// returns; it is closed once commit or rollback is done.
		tx.registerSynchronization(new Synchronization() {
			public void beforeCompletion() {
			}

			public void afterCompletion(int status) {
				try {
					xa.close();
				} catch (SQLException e) {
					// closed with the transaction
				}
			}
		});
		PreparedStatement insert = xa.getConnection().prepareStatement("INSERT INTO T9_LINK VALUES (?, ?)");
		insert.setString(1, in.getKey());
		insert.setString(2, in.getVal());
		insert.executeUpdate();
		LinkMsg out = new LinkMsg();
		out.setKey(in.getKey());
		// For an input val of "a" the output val is "a+".
		out.setVal(in.getVal() + "+");
		return out;
	}

	/** Answers the operation name of the current trace context. */
	@BxmServiceOperation("whoami")
	public LinkMsg whoami(LinkMsg in) {
		LinkMsg out = new LinkMsg();
		out.setKey(in.getKey());
		// Lets a test see which operation name the trace context carries when this operation runs.
		out.setVal(ContextTrace.getCurrentContext().getServiceOperationName());
		return out;
	}

	/** Takes no input and answers its own name. */
	@BxmServiceOperation("stamp")
	public LinkMsg stamp() {
		LinkMsg out = new LinkMsg();
		out.setVal("stamp");
		return out;
	}
}
