/*
 * Cleans up transaction statuses left in the current thread's list held by TransactionUtils. It
 * logs warnings, rolls back each open status, removes each status, and finally drops the
 * thread-local.
 */
package bxm.transaction.utils;

import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.TransactionStatus;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bxm/transaction/utils/TransactionUtilManager.java
 */
public abstract class TransactionUtilManager {
	// 로거 생성 및 등록
	private static final Logger logger = LoggerFactory.getLogger(TransactionUtilManager.class);

	/**
	 * 현재 thread에 남은 트랜잭션상태 정리
	 */
	public static void clear() {
		try {
			LinkedList<TransactionStatus> trxStatus = TransactionUtils.getTss();
			if (trxStatus == null || trxStatus.isEmpty()) {
				return;
			}
			logger.warn("TransactionStatus exists. Transaction begin(), commit(), rollback() check required");
			if (!TransactionSynchronizationManager.isSynchronizationActive()) {
				logger.warn("Transaction is not active. Transaction begin(), commit(), rollback() check required");
			}

			// Takes the last status first, so the most recently begun transaction is rolled back
			// before older ones.
			while (trxStatus != null && trxStatus.size() != 0) {
				TransactionStatus transactionStatus = null;
				try {
					// 트랜잭션상태객체 추출
					transactionStatus = trxStatus.getLast();
					// A completed status is only removed, not rolled back; when synchronization is
					// inactive, every status is removed without a rollback.
					if (TransactionSynchronizationManager.isSynchronizationActive() && !transactionStatus.isCompleted()) {
						// 트랜잭션매니저 롤백 작업
						PlatformTransactionManager platformTransactionManager = TransactionManagerFactory.getPlatformJtaTransactionManager();
						platformTransactionManager.rollback(transactionStatus);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					// Removal runs even when rollback throws, so a failed rollback does not leave
					// that status for the loop to retry.
					if (transactionStatus != null) {
						TransactionUtils.removeTransactionStatus(transactionStatus);
					}
				}
			}
			trxStatus.clear();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Runs after any error as well, so later work on this thread starts with no leftover
			// statuses.
			TransactionUtils.removeTss();
		}
	}
}
