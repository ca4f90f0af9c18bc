package bxm.instance.config;

/**
 * DBMS=ORACLEストアド呼び出し時にSQL詳細を削除するか否かを設定します。
 *
 *
 */
public enum OracleClearModule {

    /**
     * 実行SQLの情報を含めないモード
     */
    TRUE,

    /**
     * 実行SQLの情報を含めるモード。
     */
    FALSE,
    
    /**
     * 機能を有効にするか無効にするかを動作環境に委ねるモード。
     */
    DEFAULT
}
