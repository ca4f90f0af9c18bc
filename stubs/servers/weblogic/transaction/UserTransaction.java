// Stand-in for WebLogic's user transaction interface (weblogic.transaction.UserTransaction), by
// which TransactionManagerFactory detects WebLogic. It adds nothing to the JTA interface.
package weblogic.transaction;

public interface UserTransaction extends javax.transaction.UserTransaction {
}
