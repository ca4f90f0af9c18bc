package bxm.instance.config;

/**
 * 制限値超過時の処理を定義します。
 *
 *
 */
public enum LimitExceededAction {

    /**
     * 制限値超過時の処理としてエラー出力のみを実行します。
     */
    ERROR,
    
    /**
     * 制限値超過時の処理としてワーニング出力のみを実行します。
     */
    WARN
}
