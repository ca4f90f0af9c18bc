/*
 * WebLogic's TransactionHelper is loaded and queried inside initialize, and the results are passed
 * to the superclass setters. Only after that step succeeds does super.initialize run. Any failure
 * is logged, and initialize returns false.
 */
package bxm.transaction.jta;

import bxm.transaction.TransactionSystemException;

import java.lang.reflect.InvocationTargetException;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <pre>
* 1. 개요 : WebLogic Application Server 트랜잭션 구현체
* </pre>
* The user transaction and transaction manager come from WebLogic's TransactionHelper, reached by
* reflection, before the superclass initializes.
*/
public class WebLogicJtaTransactionManager extends JtaTransactionManager {

	private static final long serialVersionUID = 3178345729364858307L;

	private Logger logger = LoggerFactory.getLogger(WebLogicJtaTransactionManager.class);

	private static final String TRANSACTION_HELPER_CLASS_NAME = "weblogic.transaction.TransactionHelper";

	@Override
	public boolean initialize() {
		try {
			// Any Throwable is reported as false, whether it is a wrapped reflection failure or an
			// error loading the class. The superclass is then never initialized.
			loadWebLogicTransactionHelper();
		} catch (Throwable th) {
			logger.error("WebLogicJtaTransactionManager initialization failed.", th);
			return false;
		}
		return super.initialize();
	}

	private void loadWebLogicTransactionHelper() throws TransactionSystemException {
		try {
			Class<?> helperClass = getClass().getClassLoader().loadClass(TRANSACTION_HELPER_CLASS_NAME);
			// Static factory; the accessors are instance methods of the helper it returns.
			Object helper = helperClass.getMethod("getTransactionHelper").invoke(null);
			logger.debug("WebLogic TransactionHelper found [{}]", helper);

			Object ret = helperClass.getMethod("getUserTransaction").invoke(helper);
			// A result of another type, or a null result, is skipped silently. That setter is then
			// not called from here at all.
			if (ret instanceof UserTransaction) {
				setUserTransaction((UserTransaction) ret);
			}
			ret = helperClass.getMethod("getTransactionManager").invoke(helper);
			if (ret instanceof TransactionManager) {
				setTransactionManager((TransactionManager) ret);
			}
		} catch (InvocationTargetException ex) {
			throw new TransactionSystemException("WebLogic's TransactionHelper methods failed", ex.getTargetException());
		} catch (Exception ex) {
			// Covers ClassNotFoundException for the helper class, plus NoSuchMethodException and
			// IllegalAccessException from the reflective lookups and calls.
			throw new TransactionSystemException("Could not initialize WebLogicJtaTransactionManager because WebLogic API classes are not available", ex);
		}
	}

}
