package bxm.transaction.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread-bound transaction state: resources keyed by their factory (a DataSource, a JMS
 * ConnectionFactory), the synchronizations of the current transaction and its characteristics.
 * Managers are created per call, so joining an existing transaction works only through what is
 * bound here.
 */
public abstract class TransactionSynchronizationManager {

	private static final ThreadLocal<Map<Object, Object>> resources = new ThreadLocal<Map<Object, Object>>();

	private static final ThreadLocal<Set<TransactionSynchronization>> synchronizations = new ThreadLocal<Set<TransactionSynchronization>>();

	private static final ThreadLocal<String> currentTransactionName = new ThreadLocal<String>();

	private static final ThreadLocal<Boolean> currentTransactionReadOnly = new ThreadLocal<Boolean>();

	private static final ThreadLocal<Integer> currentTransactionIsolationLevel = new ThreadLocal<Integer>();

	private static final ThreadLocal<Boolean> actualTransactionActive = new ThreadLocal<Boolean>();

	private static final ThreadLocal<Class<?>> currentTransactionManagerClass = new ThreadLocal<Class<?>>();

	// ------------------------------------------------------------------ resources

	/**
	 * A bound ResourceHolder that has become void is unbound and reported as absent.
	 */
	public static Object getResource(Object key) {
		Map<Object, Object> map = resources.get();
		if (map == null) {
			return null;
		}
		Object value = map.get(key);
		if (value instanceof ResourceHolder && ((ResourceHolder) value).isVoid()) {
			map.remove(key);
			if (map.isEmpty()) {
				resources.remove();
			}
			value = null;
		}
		return value;
	}

	public static void bindResource(Object key, Object value) throws IllegalStateException {
		Map<Object, Object> map = resources.get();
		if (map == null) {
			map = new HashMap<Object, Object>();
			resources.set(map);
		}
		Object oldValue = map.put(key, value);
		if (oldValue instanceof ResourceHolder && ((ResourceHolder) oldValue).isVoid()) {
			oldValue = null;
		}
		if (oldValue != null) {
			map.put(key, oldValue);
			throw new IllegalStateException("Already value [" + oldValue + "] for key [" + key + "] bound to thread [" + Thread.currentThread().getName() + "]");
		}
	}

	public static Object unbindResource(Object key) throws IllegalStateException {
		Object value = unbindResourceIfPossible(key);
		if (value == null) {
			throw new IllegalStateException("No value for key [" + key + "] bound to thread [" + Thread.currentThread().getName() + "]");
		}
		return value;
	}

	public static Object unbindResourceIfPossible(Object key) {
		Map<Object, Object> map = resources.get();
		if (map == null) {
			return null;
		}
		Object value = map.remove(key);
		if (map.isEmpty()) {
			resources.remove();
		}
		if (value instanceof ResourceHolder && ((ResourceHolder) value).isVoid()) {
			value = null;
		}
		return value;
	}

	// ------------------------------------------------------------------ synchronizations

	/**
	 * True while a transaction begun by one of the managers is active on this thread.
	 */
	public static boolean isSynchronizationActive() {
		return synchronizations.get() != null;
	}

	public static void initSynchronization() throws IllegalStateException {
		if (isSynchronizationActive()) {
			throw new IllegalStateException("Cannot activate transaction synchronization - already active");
		}
		synchronizations.set(new LinkedHashSet<TransactionSynchronization>());
	}

	public static void registerSynchronization(TransactionSynchronization synchronization) throws IllegalStateException {
		Set<TransactionSynchronization> synchs = synchronizations.get();
		if (synchs == null) {
			throw new IllegalStateException("Transaction synchronization is not active");
		}
		synchs.add(synchronization);
	}

	/**
	 * A sorted snapshot (see {@link OrderComparator}) of the current synchronizations.
	 */
	public static List<TransactionSynchronization> getSynchronizations() throws IllegalStateException {
		Set<TransactionSynchronization> synchs = synchronizations.get();
		if (synchs == null) {
			throw new IllegalStateException("Transaction synchronization is not active");
		}
		if (synchs.isEmpty()) {
			return Collections.emptyList();
		}
		List<TransactionSynchronization> sorted = new ArrayList<TransactionSynchronization>(synchs);
		OrderComparator.sort(sorted);
		return Collections.unmodifiableList(sorted);
	}

	public static void clearSynchronization() throws IllegalStateException {
		if (!isSynchronizationActive()) {
			throw new IllegalStateException("Cannot deactivate transaction synchronization - not active");
		}
		synchronizations.remove();
	}

	// ------------------------------------------------------------------ transaction characteristics

	public static void setCurrentTransactionName(String name) {
		currentTransactionName.set(name);
	}

	public static String getCurrentTransactionName() {
		return currentTransactionName.get();
	}

	public static void setCurrentTransactionReadOnly(boolean readOnly) {
		currentTransactionReadOnly.set(readOnly ? Boolean.TRUE : null);
	}

	public static boolean isCurrentTransactionReadOnly() {
		return currentTransactionReadOnly.get() != null;
	}

	/**
	 * @param isolationLevel a java.sql.Connection TRANSACTION_* level, or null for the default
	 */
	public static void setCurrentTransactionIsolationLevel(Integer isolationLevel) {
		currentTransactionIsolationLevel.set(isolationLevel);
	}

	public static Integer getCurrentTransactionIsolationLevel() {
		return currentTransactionIsolationLevel.get();
	}

	public static void setActualTransactionActive(boolean active) {
		actualTransactionActive.set(active ? Boolean.TRUE : null);
	}

	public static boolean isActualTransactionActive() {
		return actualTransactionActive.get() != null;
	}

	/**
	 * Every JTA flavour records JtaTransactionManager.class here, so callers can compare by
	 * identity.
	 */
	public static void setCurrentTransactionManagerClass(Class<?> managerClass) {
		currentTransactionManagerClass.set(managerClass);
	}

	public static Class<?> getCurrentTransactionManagerClass() {
		return currentTransactionManagerClass.get();
	}

	/**
	 * Name of the data source whose manager the woven transactional methods of the current batch
	 * tasklet use. No batch side binds one here, so it is always null.
	 */
	public static String getTaskletTmDataSourceName() {
		return null;
	}

	/**
	 * Clears synchronizations and the transaction characteristics of this thread; bound resources
	 * stay.
	 */
	public static void clear() {
		synchronizations.remove();
		currentTransactionName.remove();
		currentTransactionReadOnly.remove();
		currentTransactionIsolationLevel.remove();
		actualTransactionActive.remove();
		currentTransactionManagerClass.remove();
	}
}
