package bxm.transaction.utils;

import bxm.transaction.IllegalTransactionStateException;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.TransactionStatus;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bxm/transaction/utils/TransactionUtils.java
 */
public abstract class TransactionUtils {
	// 로거 생성 및 등록
	private static final Logger logger = LoggerFactory.getLogger(TransactionUtils.class);

	// transaction status 기본 설정
	protected static final ThreadLocal<LinkedList<TransactionStatus>> tss = new ThreadLocal<LinkedList<TransactionStatus>>();

	/**
	 * 로컬변수 추출
	 * 
	 * @return thread실행상태 리스트
	 */
	protected static final LinkedList<TransactionStatus> getTss() {
		// Returns the live per-thread list, not a copy, so callers change the stored state.
		return tss.get();
	}

	/**
	 * 로컬변수 삭제
	 */
	protected static final void removeTss() {
		tss.remove();
	}

	/**
	 * 트랜잭션상태객체 설정
	 * 
	 * @param transactionStatus 생성된 트랜잭션상태
	 */
	protected static final void setTransactionStatus(TransactionStatus transactionStatus) {
		LinkedList<TransactionStatus> trxStatus = tss.get();
		if (trxStatus == null) {
			// The list is created on the first begin in this thread.
			trxStatus = new LinkedList<TransactionStatus>();
		}

		// Statuses are kept in begin order, so the last element is the most recently begun
		// transaction.
		trxStatus.add(transactionStatus);
		tss.set(trxStatus);
	}

	/**
	 * 트랜잭션 설정 상태 추출
	 * 
	 * @return 트랜잭션 설정상태
	 */
	protected static TransactionStatus getTransactionStatus() {
		LinkedList<TransactionStatus> trxStatus = tss.get();
		if (trxStatus == null) {
			return null;
		}
		// commit() and rollback() always act on the innermost recorded transaction.
		return (trxStatus.size() > 0) ? trxStatus.getLast() : null;
	}

	/**
	 * 트랜잭션상태객체 삭제
	 * 
	 * @param transactionStatus 삭제할 트랜잭션 상태
	 */
	protected static void removeTransactionStatus(TransactionStatus transactionStatus) {
		LinkedList<TransactionStatus> trxStatus = tss.get();
		if (trxStatus != null) {
			// List.remove(Object) drops only the first equal element.
			trxStatus.remove(transactionStatus);
			tss.set(trxStatus);
		}
	}

	/**
	 * 트랜잭션 설정 여부 검토
	 */
	public static boolean isCreatedTransaction() {
		LinkedList<TransactionStatus> trxStatus = tss.get();
		return trxStatus != null && trxStatus.size() > 0;
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param createOpt - 트랜잭션 신규생성옵션
	 * @return true - 트랜잭션설정 및 신규 생성 / false - 트랜잭션 유지 및 기 생성여부 에러
	 */
	public static final boolean begin(boolean createOpt) {
		boolean beginStart = true;
		// With createOpt false, nothing is begun when this thread already has a recorded status,
		// and false is returned.
		if (!createOpt && TransactionUtils.isCreatedTransaction()) {
			logger.info("Already transaction is generated.");
			beginStart = false;
		}
		return beginStart ? begin() : false;
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param attributes
	 * @param createOpt
	 * @return true - 트랜잭션설정 및 신규 생성 / false - 트랜잭션 유지 및 기 생성여부 에러
	 */
	public static final boolean begin(TransactionAttributes attributes, boolean createOpt) {
		boolean beginStart = true;
		if (!createOpt && TransactionUtils.isCreatedTransaction()) {
			logger.info("Already transaction is generated.");
			beginStart = false;
		}
		return beginStart ? begin(attributes) : false;
	}

	/**
	 * 트랜잭션 설정시작
	 */
	public static final boolean begin() {
		// The default propagation here is REQUIRES_NEW.
		return begin(Propagation.REQUIRES_NEW);
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param propagation
	 * @param createOpt
	 * @return true - 트랜잭션설정 및 신규 생성 / false - 트랜잭션 유지 및 기 생성여부 에러
	 */
	public static final boolean begin(Propagation propagation, boolean createOpt) {
		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		return begin(attributes, createOpt);
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param timeoutSeconds
	 * @param createOpt
	 * @return true - 트랜잭션설정 및 신규 생성 / false - 트랜잭션 유지 및 기 생성여부 에러
	 */
	public static final boolean begin(int timeoutSeconds, boolean createOpt) {
		return begin(Propagation.REQUIRES_NEW, timeoutSeconds, createOpt);
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param propagation
	 * @param timeoutSeconds
	 * @param createOpt
	 * @return true - 트랜잭션설정 및 신규 생성 / false - 트랜잭션 유지 및 기 생성여부 에러
	 */
	public static final boolean begin(Propagation propagation, int timeoutSeconds, boolean createOpt) {
		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setTimeoutAttribute(timeoutSeconds);
		return begin(attributes, createOpt);
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param propagation
	 */
	public static final boolean begin(Propagation propagation) {
		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		return begin(attributes);
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param timeoutSeconds
	 */
	public static final boolean begin(int timeoutSeconds) {
		return begin(Propagation.REQUIRES_NEW, timeoutSeconds);
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 * @param propagation
	 * @param timeoutSeconds
	 */
	public static final boolean begin(Propagation propagation, int timeoutSeconds) {
		TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
		attributes.setPropagationAttribute(propagation);
		attributes.setTimeoutAttribute(timeoutSeconds);
		return begin(attributes);
	}

	/**
	 * 트랜잭션 설정시작
	 * 
	 */
	public static final boolean begin(TransactionAttributes attributes) {
		// Only REQUIRES_NEW and REQUIRED are accepted. Any other propagation throws before the
		// manager is asked for a transaction.
		if (Propagation.REQUIRES_NEW != attributes.getPropagationAttribute() && Propagation.REQUIRED != attributes.getPropagationAttribute()) {
			logger.error("TransactionUtils does not support Propagation[{}]", attributes.getPropagationAttribute());
			throw new IllegalTransactionStateException("TransactionUtils does not support Propagation[" + attributes.getPropagationAttribute() + "]");
		}

		// 트랜잭션 매니저로부터 트랜잭션 상태 추출
		PlatformTransactionManager platformTransactionManager = TransactionManagerFactory.getPlatformJtaTransactionManager();
		TransactionStatus transactionStatus = platformTransactionManager.getTransaction(attributes);
		// Only new transactions are recorded. A REQUIRED call that joins an existing one returns
		// false and leaves the list unchanged. A later commit() or rollback() would then act on
		// the outer recorded transaction.
		if (transactionStatus.isNewTransaction()) {
			setTransactionStatus(transactionStatus);
		}
		return transactionStatus.isNewTransaction();
	}

	/**
	 * 트랜잭션 설정 완료
	 */
	public static final void commit() {
		PlatformTransactionManager platformTransactionManager = TransactionManagerFactory.getPlatformJtaTransactionManager();
		TransactionStatus transactionStatus = getTransactionStatus();
		// Does nothing when no status is recorded for this thread.
		if (transactionStatus != null) {
			// A completed status is not committed again, but it is still removed.
			if (!transactionStatus.isCompleted()) {
				platformTransactionManager.commit(transactionStatus);
			}
			// Reached only if commit returns normally. If commit throws, the status stays recorded
			// for TransactionUtilManager.clear() to handle.
			removeTransactionStatus(transactionStatus);
		}
	}

	/**
	 * 트랜잭션 설정 롤백
	 */
	public static final void rollback() {
		TransactionStatus transactionStatus = getTransactionStatus();
		if (transactionStatus != null) {
			if (!transactionStatus.isCompleted()) {
				// 트랜잭션 롤백 처리
				PlatformTransactionManager platformTransactionManager = TransactionManagerFactory.getPlatformJtaTransactionManager();
				platformTransactionManager.rollback(transactionStatus);
			}
			// As with commit, the status is removed only if rollback returns normally.
			removeTransactionStatus(transactionStatus);
		}
	}
}
