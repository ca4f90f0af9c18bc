package bxm.instance.message;

import java.util.Locale;

/**
 * 消息接口
 */
public interface MessageSource {
    /**
     * 默认的MessageSource类
     */
    static Class<?> DEFAULT_MESSAGESOURCE = DataBaseMessageSource.class;

    /**
     * basenames的默认属性名
     */
    static String BASENAMES_PROPERTYNAME = "basenames";

    /**
     * defaultEncoding默认属性名称
     */
    static String DEFAULTENCODING_PROPERTYNAME = "defaultEncoding";

    /**
     * cacheMillis默认属性名称
     */
    static String CACHEMILLIS_PROPERTYNAME = "cacheMillis";

    /**
     * fileEncodings默认属性名称
     */
    static String FILEENCODINGS_PROPERTYNAME = "fileEncodings";

    /**
     * 获取消息
     *
     * @param code   消息代码
     * @param locale 地点
     * @return 消息
     */
    Message getMessage(String code, Locale locale);

    /**
     * 从本机缓存的所有消息中清除消息。
     */
    void clearCache();
}
