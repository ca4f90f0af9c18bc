package bxm.transaction.jta;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Builds a named transaction with a timeout, and reports whether the adapter may drive
 * transactions the container already manages.
 */
public interface TransactionFactory {
	/**
	 * Transaction を作成します。
	 * @param transactionName トランザクション名
	 * @return Transaction トランザクションオブジェクト
	 * @throws NotSupportedException
	 * @throws SystemException
	 */
	public Transaction createTransaction(String transactionName, int transactionTimeout)
			throws NotSupportedException, SystemException;

	/**
	 * コンテナからの XA リソースの 2 フェーズコミットが、資源アダプータの上位にあるクライアントにコンテナが既に通知している状況で、アダプタがトランザクションを制御することをサポートするか否かの返り値
	 * @return boolean アダプタが保持するトランザクションを実装する場合は true, そうでない場合は falseを返す。
	 */
	public boolean supportsResourceAdapterManagedTransactions();

}
