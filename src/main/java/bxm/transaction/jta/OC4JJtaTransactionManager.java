package bxm.transaction.jta;

import bxm.transaction.TransactionSystemException;

import javax.transaction.TransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <pre>
* 1. 개요 : OC4J Application Server 트랜잭션 구현체
* </pre>
* OC4J binds its transaction manager under its own JNDI name; the standard names are tried after
* it.
*/
public class OC4JJtaTransactionManager extends JtaTransactionManager {

	private static final long serialVersionUID = -2461289634518924312L;

	private Logger logger = LoggerFactory.getLogger(OC4JJtaTransactionManager.class);

	public static final String OC4J_TRANSACTION_MANAGER_NAME = "java:comp/pm/TransactionManager";

	private static final String TRANSACTION_MANAGER_CLASS_NAME = "oracle.j2ee.transaction.OC4JTransactionManager";

	@Override
	public boolean initialize() {
		try {
			// The OC4J type must be loadable, so this manager is not used off OC4J.
			getClass().getClassLoader().loadClass(TRANSACTION_MANAGER_CLASS_NAME);
		} catch (Throwable th) {
			logger.error("OC4JJtaTransactionManager initialization failed.", th);
			return false;
		}
		return super.initialize();
	}

	@Override
	protected TransactionManager retrieveTransactionManager() throws TransactionSystemException {
		Object tm = lookup(OC4J_TRANSACTION_MANAGER_NAME);
		if (tm instanceof TransactionManager) {
			logger.debug("Retrieved OC4J TransactionManager from JNDI location [{}]", OC4J_TRANSACTION_MANAGER_NAME);
			return (TransactionManager) tm;
		}
		return super.retrieveTransactionManager();
	}

}
