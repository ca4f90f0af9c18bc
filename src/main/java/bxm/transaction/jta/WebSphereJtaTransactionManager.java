/*
 * Gets WebSphere's JTA TransactionManager through reflection, so the server's factory class need
 * not be present at compile time. initialize loads the factory class and its no-argument
 * getTransactionManager method into fields, then runs the superclass initialization.
 * retrieveTransactionManager invokes that cached method, so initialize must succeed before it is
 * called.
 */
package bxm.transaction.jta;

import bxm.transaction.TransactionSystemException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.transaction.TransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSphereJtaTransactionManager extends JtaTransactionManager {

	private static final long serialVersionUID = 929664958322234369L;
	
	private Logger logger = LoggerFactory.getLogger(WebSphereJtaTransactionManager.class);


	private static final String TRANSACTION_MANAGER_FACTORY_CLASS_NAME =
        "com.ibm.ws.Transaction.TransactionManagerFactory";

	private Class<?> transactionManagerFactory;
	private Method retrieveTransactionManagerMethod;

	@Override
	public boolean initialize() {
		try {
			loadWebsphereTransactionManagerFactoryClass();
		}
		catch (Throwable th) {
			logger.error("WebSphereTransactionManager initialization failed.", th);
			return false;
		}
		return super.initialize();
	}

	private void loadWebsphereTransactionManagerFactoryClass() throws TransactionSystemException {
		// The null check makes loading happen once, so later initialize calls reuse the cached
		// class and method.
		if (this.transactionManagerFactory == null) {
			try {
				this.transactionManagerFactory =
						getClass().getClassLoader().loadClass(TRANSACTION_MANAGER_FACTORY_CLASS_NAME);
				this.retrieveTransactionManagerMethod = this.transactionManagerFactory.getMethod("getTransactionManager");
			} catch (ClassNotFoundException e) {
				throw new TransactionSystemException("Websphere TransactionManagerFactory load failed.", e);
			} catch (SecurityException e) {
				throw new TransactionSystemException("Websphere TransactionManagerFactory method load failed.", e);
			} catch (NoSuchMethodException e) {
				throw new TransactionSystemException("Websphere TransactionManagerFactory method load failed.", e);
			}
		}
	}

	@Override
	protected TransactionManager retrieveTransactionManager() throws TransactionSystemException {
		try {
			logger.debug("Retrieving JTA TransactionManager from WebSphere TransactionManagerFactory");
			// The receiver is null because the factory method is static.
			return (TransactionManager) this.retrieveTransactionManagerMethod.invoke(null);
		}
		catch (InvocationTargetException ex) {
			throw new TransactionSystemException(
					"WebSphere's TransactionManagerFactory.getTransactionManager() method failed", ex.getTargetException());
		}
		catch (Exception ex) {
			throw new TransactionSystemException(
					"Could not invoke WebSphere's TransactionManagerFactory.getTransactionManager() method", ex);
		}
	}

}
