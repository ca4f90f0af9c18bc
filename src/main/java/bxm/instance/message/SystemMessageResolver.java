/*
 * Turns a message key into display text. It asks a replaceable MessageSource for a Message and,
 * when arguments are given and the Message offers a MessageFormat, formats them into it. All four
 * resolve methods share the same steps: pick the source to query, turn a null locale into the JVM
 * default, and fall back to the key itself when no Message is found. The replaceable source starts
 * as a ResourceBundleSystemMessageSource, which the static block sets up with a UTF-8 encoding and
 * a bundle base name. A second static reference keeps that first source for the UNDEFINED key.
 */
package bxm.instance.message;

import bxm.common.util.StringUtils;

import java.util.Locale;

/**
 * <p>システムレベルのメッセージを管理するクラスです。
 * 
 */
public class SystemMessageResolver {
    /**
     * A key equal to this value is always looked up in systemMessageSource, never in the
     * replaceable source.
     */
    public static final String UDF_MESSAGE_CODE = "UNDEFINED";

    // System Message Codes
    public static final String UDF_ERROR_CODE = "BXME39999";

    /* DAO Error */
    public static final String SQL_ERROR_CODE = "BXME30012";

    public static final String MAX_RESULTSET_COUNT_ERROR_CODE = "BXME30013";

    public static final String MYBATIS_ERROR_CODE = "BXME30014";

    /* Reflection Error */
    public static final String NO_SUCH_METHOD_ERROR_CODE = "BXME30015";

    public static final String NO_SUCH_QUERY_ID_ERROR_CODE = "BXME30016";

    public static final String BEAN_CREATION_EXCEPTION_ERROR_CODE = "BXME30017";

    public static final String CLASS_NOT_FOUND_ERROR_CODE = "BXME30018";


    private static final String MESSAGE_RESOURCE = "bxm/instance/message/system_messages";

    private static final String ENCODING = "UTF-8";
    private static MessageSource messageSource = new ResourceBundleSystemMessageSource();
    static {
        // create result Message Source
        ((ResourceBundleSystemMessageSource) messageSource).setEncoding(ENCODING);
        ((ResourceBundleSystemMessageSource) messageSource).setBasename(MESSAGE_RESOURCE);
    }

    /**
     * Assigned during class initialization after the static block, so it holds the configured
     * resource-bundle source. setMessageSource replaces only messageSource, so UNDEFINED keeps
     * resolving against this instance.
     */
    private static MessageSource systemMessageSource = messageSource;

    /**
     * <p>メッセージを管理するインスタンスを設定する</p>
     * 
     * @param source 設定するインスタンス
     */
    public static synchronized void setMessageSource(MessageSource source) {
        // Takes effect for later resolve calls for every key except UNDEFINED. Passing null makes
        // those later calls fail with a NullPointerException at ms.getMessage.
        messageSource = source;
    }

    /**
     * <p>メッセージを管理するインスタンスを返す</p>
     * 
     * @return メッセージを管理するインスタンス
     */
    public static MessageSource getMessageSource() {
        return messageSource;
    }


    /**
     * <p>メッセージキーに対応したメッセージを取得する。</p>
     * 
     * @param key メッセージキー
     * @param bascArgs 配列（使わない場合はNULLを渡す）
     * @param dtlArgs 配列（使わない場合はNULLを渡す）
     * @param locale ロケール
     * @return メッセージに対応したメッセージ
     * @throws 無し
     */
    public static Message resolveMessage(String key, Object[] bascArgs, Object[] dtlArgs,
            Locale locale) {

        // The field is read once into a local, so the whole call uses one source even if
        // setMessageSource runs meanwhile.
        MessageSource ms = messageSource;
        if (UDF_MESSAGE_CODE.equals(key)) {
            ms = systemMessageSource;
        }

        // The key is the fallback text for both parts when no Message is found; for example, an
        // unknown key BXME30012 yields a message whose basic and detail text are both BXME30012.
        String basicMessage = key;
        String detailMessage = key;
        if(locale == null){
            locale = Locale.getDefault();
        }
        Message msg = ms.getMessage(key, locale);
        if (msg != null) {
            // Formatting needs both a MessageFormat and a non-empty argument array; otherwise the
            // stored text of the Message is used unchanged.
            if (msg.getBasicMessageFormat() != null && bascArgs != null && bascArgs.length > 0) {
                // MessageFormat is not thread-safe and this format object belongs to a Message
                // that other callers can also obtain, so format runs while holding the lock of
                // that format instance.
                synchronized (msg.getBasicMessageFormat()) {
                    basicMessage = msg.getBasicMessageFormat().format(bascArgs);
                }
            } else {
                basicMessage = msg.getBasicMessage();
            }

            if (msg.getDetailMessageFormat() != null && dtlArgs != null && dtlArgs.length > 0) {
                synchronized (msg.getDetailMessageFormat()) {
                    detailMessage = msg.getDetailMessageFormat().format(dtlArgs);
                }
            } else {
                // When the stored detail text fails StringUtils.hasText, a single space is used
                // instead of it.
                if (StringUtils.hasText(msg.getDetailMessage())) {
                    detailMessage = msg.getDetailMessage();
                } else {
                    detailMessage = " ";
                }
            }

            // Found case: keeps the requested or defaulted locale and copies type and title from
            // the source Message.
            return new SimpleMessage(key, locale, msg.getType(), msg.getTitle(), basicMessage, detailMessage);
        } else {
            // Not-found case: the result carries the JVM default locale rather than the requested
            // one, and type and title stay null.
            return new SimpleMessage(key,Locale.getDefault(), basicMessage, detailMessage);
        }

    }

    /**
     * <p>メッセージキーに対応したメッセージを取得する。</p>
     * 
     * @param key メッセージキー
     * @param bascArgs 配列（使わない場合はNULLを渡す）
     * @param dtlArgs 配列（使わない場合はNULLを渡す）
     * @param locale ロケール
     * @return メッセージに対応したメッセージ
     * @throws 無し
     */
    public static String[] resolveMessages(String key, Object[] bascArgs, Object[] dtlArgs,
            Locale locale) {

        MessageSource ms = messageSource;
        if (UDF_MESSAGE_CODE.equals(key)) {
            ms = systemMessageSource;
        }

        // Same lookup and fallback rules as resolveMessage, but the two texts are returned as an
        // array: index 0 is the basic text, index 1 the detail text.
        String[] resultMsg = new String[2];
        String basicMessage = key;
        String detailMessage = key;
        if(locale == null){
            locale = Locale.getDefault();
        }
        Message msg = ms.getMessage(key, locale);
        if (msg != null) {
            if (msg.getBasicMessageFormat() != null && bascArgs != null && bascArgs.length > 0) {
                synchronized (msg.getBasicMessageFormat()) {
                    basicMessage = msg.getBasicMessageFormat().format(bascArgs);
                }
            } else {
                basicMessage = msg.getBasicMessage();
            }

            if (msg.getDetailMessageFormat() != null && dtlArgs != null && dtlArgs.length > 0) {
                synchronized (msg.getDetailMessageFormat()) {
                    detailMessage = msg.getDetailMessageFormat().format(dtlArgs);
                }
            } else {
                if (StringUtils.hasText(msg.getDetailMessage())) {
                    detailMessage = msg.getDetailMessage();
                } else {
                    detailMessage = " ";
                }
            }
        }

        resultMsg[0] = basicMessage;
        resultMsg[1] = detailMessage;

        return resultMsg;
    }

    /**
     * <p>メッセージキーに対応したメッセージを取得する。</p>
     * 
     * @param key メッセージキー
     * @param bascArgs 配列（使わない場合はNULLを渡す）
     * @param locale ロケール
     * @return メッセージに対応したメッセージ
     * @throws 無し
     */
    public static String resolveBasicMessage(String key, Object[] bascArgs, Locale locale) {

        MessageSource ms = messageSource;
        if (UDF_MESSAGE_CODE.equals(key)) {
            ms = systemMessageSource;
        }

        // Same rules as the basic half of resolveMessage, so an unknown key returns the key
        // itself.
        String basicMessage = key;
        if(locale == null){
            locale = Locale.getDefault();
        }
        Message msg = ms.getMessage(key, locale);
        if (msg != null) {
            if (msg.getBasicMessageFormat() != null && bascArgs != null && bascArgs.length > 0) {
                synchronized (msg.getBasicMessageFormat()) {
                    basicMessage = msg.getBasicMessageFormat().format(bascArgs);
                }
            } else {
                basicMessage = msg.getBasicMessage();
            }
        }
        return basicMessage;
    }


    /**
     * <p>メッセージキーに対応したメッセージを取得する。</p>
     * 
     * @param key メッセージキー
     * @param dtlArgs 配列（使わない場合はNULLを渡す）
     * @param locale ロケール
     * @return メッセージに対応したメッセージ
     * @throws 無し
     */
    public static String resolveDetailMessage(String key, Object[] dtlArgs, Locale locale) {

        MessageSource ms = messageSource;
        if (UDF_MESSAGE_CODE.equals(key)) {
            ms = systemMessageSource;
        }

        String detailMessage = key;
        if(locale == null){
            locale = Locale.getDefault();
        }
        Message msg = ms.getMessage(key, locale);
        if (msg != null) {
            if (msg.getDetailMessageFormat() != null && dtlArgs != null && dtlArgs.length > 0) {
                synchronized (msg.getDetailMessageFormat()) {
                    detailMessage = msg.getDetailMessageFormat().format(dtlArgs);
                }
            } else {
                // Unlike resolveMessage and resolveMessages, the detail text is returned as
                // stored, with no single-space substitute when it lacks text.
                detailMessage = msg.getDetailMessage();
            }
        }
        return detailMessage;
    }

}
