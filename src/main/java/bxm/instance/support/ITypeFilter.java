package bxm.instance.support;

import bxm.instance.config.TypeFilterExp;

/**
 * <P>
 * bean定義の対象とする型の判定フィルタです。
 * 
 * 
 */
public interface ITypeFilter {

    /** 含むルールを表す定数 */
    public static final int RULE_INCLUDE = 204;
    /** 含まないルールを表す定数 */
    public static final int RULE_EXCLUDE = 205;

    /** アノテーションタイプを表す定数 */
    public static final int TYPE_ANNOTATION = 250;
    /** 割り当て可能タイプを表す定数 */
    public static final int TYPE_ASSIGNABLE = 251;
    /** Aspectjタイプを表す定数 */
    public static final int TYPE_ASPECTJ = 252;
    /** 正規表現タイプを表す定数 */
    public static final int TYPE_REGEX = 253;
    /** 文字列マッチタイプを表す定数 */
    public static final int TYPE_ANT = 254;

    /**
     * <p>
     * このフィルタに対応するルール区分を取得する
     * </p>
     * 
     * @return このフィルタに対応するルール区分
     * @throws なし
     */
    public TypeFilterExp.Rule getRule();

    /**
     * <p>
     * このフィルタに対応するタイプ区分を取得する
     * </p>
     * 
     * @return このフィルタに対応するタイプ区分
     * @throws なし
     */
    public TypeFilterExp.Type getType();

    /**
     * <p>
     * このフィルタに対応する判定用文字列を取得する
     * </p>
     * 
     * @return このフィルタに対応する判定用文字列
     * @throws なし
     */
    public String getExpression();
}
