package bxm.instance.config;

/**
 * DBMS=ORACLE時にSQL発行時のStackTrace出力機能を利用するか否かを設定します。
 *
 *
 */
public enum OracleSetModule {

    /**
     * 機能を無効にします
     */
    TRUE,

    /**
     * 機能を有効にします
     */
    FALSE,
    
    /**
     * 機能を有効にするか無効にするかを動作環境に委ねます
     */
    DEFAULT
}
