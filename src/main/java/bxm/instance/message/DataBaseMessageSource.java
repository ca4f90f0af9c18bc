package bxm.instance.message;

import bxm.common.util.Assert;
import bxm.common.util.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message source backed by a database.
 * 基于数据库的消息源
 */
public class DataBaseMessageSource implements MessageSource {

    private Logger logger = LoggerFactory.getLogger(DataBaseMessageSource.class);

    /**
     * 多层Map结构，外层的key为系统消息代码，内存的key为Locale
     */
    private Map<String, Map<Locale, Message>> cachedMessages = new ConcurrentHashMap<String, Map<Locale, Message>>();

    /**
     * 消息实现类。
     */
    private Class<? extends Message> messageClass = SimpleDatabaseMessage.class;

    /**
     * database datasource
     */
    private DataSource datasource;

    /**
     * Set MessageSource数据源
     *
     * @param datasource MessageSource数据源
     */
    public void setDataSource(DataSource datasource) {
        this.datasource = datasource;
    }

    /**
     * Set the message class name.
     * Default class is bxm.instance.message.SimpleDatabaseMessage.
     *
     * @param className the message class name.
     * @throws ClassNotFoundException 无法找到类
     */
    public void setMessageClassName(String className) throws ClassNotFoundException {
        // The class is loaded through the calling thread's context class loader and must be
        // visible to it.
        Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
        // It must extend DatabaseMessage because resolveCode casts to that type and calls
        // loadMessage.
        Assert.isAssignable(DatabaseMessage.class, clazz, "message class must be a subtype of bxm.instance.message.DatabaseMessage.");
        messageClass = (Class<? extends Message>) clazz;
    }

    /**
     * 获取消息对象
     *
     * @param code   消息代码
     * @param locale Locale
     * @return 消息对象
     */
    @Override
    public Message getMessage(String code, Locale locale) {
        Message message = getMessageInternal(code, locale);
        // A code with no loaded message gets an "UNDEFINED" message carrying the code as its
        // argument, so this never returns null.
        if (message != null) {
            return message;
        } else {
            //未定义的消息代码
            SimpleDatabaseMessage rmsg = new SimpleDatabaseMessage(StringUtils.hasText(code) ? code : "UNDEFINED", locale);
            rmsg.setBasicMessage(
                    SystemMessageResolver.resolveBasicMessage(
                            "UNDEFINED", new Object[]{code}, locale));
            rmsg.setDetailMessage(
                    SystemMessageResolver.resolveDetailMessage(
                            "UNDEFINED", new Object[]{code}, locale));
            return rmsg;
        }
    }

    /**
     * 清除缓存
     */
    @Override
    public void clearCache() {
        logger.debug("clearing resource bundle cache");
        synchronized (cachedMessages) {
            cachedMessages.clear();
        }
    }

    /**
     * 查找code对应的消息对象
     *
     * @param code   消息代码
     * @param locale 地点
     * @return 消息对象
     */
    private Message getMessageInternal(String code, Locale locale) {
        // A null code returns null here; getMessage then builds the UNDEFINED message.
        if (code == null) {
            return null;
        }

        // A null locale falls back to the JVM default, and that default is also the cache key.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        Message message = null;
        Map<Locale, Message> localeMap = null;

        // A cached hit returns without locking; a miss goes on to the locked load.
        if ((localeMap = cachedMessages.get(code)) != null) {
            if ((message = localeMap.get(locale)) != null) {
                return message;
            }
        }

        synchronized (cachedMessages) {
            localeMap = cachedMessages.get(code);

            if (localeMap == null) {
                localeMap = new ConcurrentHashMap<Locale, Message>();
            }

            // A failed load stores nothing, which the fast path treats as a miss, so the next call
            // queries the database again.
            if ((message = resolveCode(code, locale)) != null) {
                localeMap.put(locale, message);
            }

            cachedMessages.put(code, localeMap);

            return message;
        }
    }

    /**
     * 解析code对应的消息
     *
     * @param code   消息代码
     * @param locale 地点
     * @return 消息对象
     */
    private Message resolveCode(String code, Locale locale) {
        try {
            // newInstance needs a public no-argument constructor. Any failure is logged and yields
            // null.
            DatabaseMessage message = (DatabaseMessage) messageClass.newInstance();
            message.setCode(code);
            message.setLocale(locale);

            // false from loadMessage means nothing was loaded, and the code is treated as
            // undefined.
            if (!message.loadMessage(datasource, locale)) {
                return null;
            }
            return message;
        } catch (Exception e) {
            logger.warn("can not create database message instance for [{}].", messageClass, e);
            return null;
        }
    }

}
