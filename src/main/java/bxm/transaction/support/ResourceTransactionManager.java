package bxm.transaction.support;

/**
 * bxm/transaction/support/ResourceTransactionManager.java
 */
public interface ResourceTransactionManager {

	/**
	 * return to factory
	 * 
	 * @return factory
	 */
	Object getResourceFactory();
}
