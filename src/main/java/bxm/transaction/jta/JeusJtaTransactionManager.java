/*
 * Wires a JTA transaction manager to the application server's transaction helper class, which it
 * reaches only through reflection. On the first load it invokes the helper's static
 * getUserTransaction and getTransactionManager and passes any result of the right type to the
 * base-class setters. It also caches the helper's registry getter for later calls. The helper
 * class and the cached method are the shared state, and initialize runs the load before the base
 * initialization so that those setters have already run.
 */
package bxm.transaction.jta;

import bxm.transaction.TransactionSystemException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <pre>
* 1. 개요 : JEUS Application Server 트랜잭션 구현체
* </pre>
*/
public class JeusJtaTransactionManager extends JtaTransactionManager {

    private static final long serialVersionUID = -1364781289734437940L;
    
    private Logger logger = LoggerFactory.getLogger(JeusJtaTransactionManager.class);

    // JEUS transaction helper class
    private static final String TRANSACTION_HELPER_CLASS_NAME = "jeus.transaction.TxHelper";

    // Helper Class
    private Class<?> transactionHelper;

    // TransactionSyncRegistry
    private Method retriveTransactionSynchRegistryMethod;

    @Override
    public boolean initialize() {
    	// A load failure is logged and reported as false, so super.initialize is skipped entirely.
    	try {
        	loadJeusTransactionClasses();
        }
        catch (Throwable th) {
            logger.error("JeusJtaTransactionManager initialization failed.", th);
            return false;
        }
    	return super.initialize();
    }

    /**
     * Load jeus transaction classes.
     * 
     * @throws TransactionSystemException
     *             If a Jeus transaction method invocation fails.
     */
    private void loadJeusTransactionClasses() throws TransactionSystemException {
        // Loading runs only while the helper class is unset, so repeated initialize or registry
        // calls reuse the first result.
        if (this.transactionHelper == null) {
            try {
                // The class must be visible to this class's own loader; if it is not,
                // ClassNotFoundException falls to the generic catch below.
                this.transactionHelper = getClass().getClassLoader().loadClass(TRANSACTION_HELPER_CLASS_NAME);
                Method method = this.transactionHelper.getMethod("getUserTransaction");
                // A null receiver works here because the helper methods are static.
                Object ret = method.invoke(null);
                logger.debug("getUserTransaction using helperClass [{}]", this.transactionHelper);
                // A null or differently typed result leaves the user transaction unset without
                // raising an error.
                if (ret != null && ret instanceof UserTransaction) {
                    // UserTransaction
                    setUserTransaction((UserTransaction) ret);
                }

                method = this.transactionHelper.getMethod("getTransactionManager");
                ret = method.invoke(null);
                logger.debug("getTransactionManager using helperClass [{}].", this.transactionHelper);
                if (ret != null && ret instanceof TransactionManager) {
                    // TransactionManager
                    setTransactionManager((TransactionManager) ret);
                }
                // The registry getter is only looked up here; it is invoked on each retrieval.
                this.retriveTransactionSynchRegistryMethod = this.transactionHelper
                        .getMethod("getTransactionSynchronizationRegistry");
            }
            catch (InvocationTargetException e) {
                // This unwraps the exception so that the helper's own failure becomes the cause,
                // not the reflective wrapper.
                throw new TransactionSystemException("Jeus Transaction Helper support failed.", e.getTargetException());
            }
            catch (Exception e) {
                throw new TransactionSystemException(
                        "Could not initialize JeusJtaTransactionManager because Helper support failed.", e);
            }
        }
    }

    /**
     * If there is no synchronization registry so far, try to retrieve one from jeus transaction helper.
     * 
     * @return The synchronization registry.
     * @throws TransactionSystemException
     *             If registry retrieval fails.
     */
    @Override
    protected Object retrieveTransactionSynchronizationRegistry() throws TransactionSystemException {
        // This covers callers that reach retrieval before initialize has loaded the helper.
        if (this.retriveTransactionSynchRegistryMethod == null) {
            loadJeusTransactionClasses();
        }

        try {
            logger.debug("retrieving TransactionSynchronizationRegistry using Jeus Helper [{}].",
                    this.transactionHelper);
            // Each call asks the helper afresh, and the result is returned untyped as the base
            // method declares.
            return this.retriveTransactionSynchRegistryMethod.invoke(null);
        }
        catch (InvocationTargetException e) {
            throw new TransactionSystemException("Jeus Transaction Helper support failed.", e.getTargetException());
        }
        catch (Exception e) {
            throw new TransactionSystemException(
                    "Could not initialize JeusJtaTransactionManager because Helper support failed.", e);
        }
    }

}
