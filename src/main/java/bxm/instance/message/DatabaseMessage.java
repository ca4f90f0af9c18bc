package bxm.instance.message;

import bxm.common.util.Assert;

import java.text.MessageFormat;
import java.util.Locale;

import javax.sql.DataSource;

/**
 * 数据库消息，由DataBaseMessageSource使用。
 */
public abstract class DatabaseMessage implements Message {

    /**
     * The fields are protected so a subclass's loadMessage can fill them after the no-argument
     * construction done by DataBaseMessageSource.
     */
    protected Locale locale;
    protected String code;
    protected String type;
    protected String title;
    protected String basicMessage;
    protected String detailMessage;
    /**
     * The formats are used by MessageResolver only when non-null and given arguments. Callers lock
     * on the MessageFormat instance while formatting because MessageFormat is not thread-safe.
     */
    protected MessageFormat basicMessageFormat;
    protected MessageFormat detailMessageFormat;
    /**
     * notice belongs only to this class, not to the Message interface.
     */
    protected String notice;

    /**
     * 构造函数
     */
    public DatabaseMessage() {
        // Do nothing...
    }

    /**
     * 构造函数
     *
     * @param code   消息代码
     * @param locale 地点
     */
    public DatabaseMessage(String code, Locale locale) {
        // The non-empty rule applies only in this constructor; the no-argument constructor and
        // setCode skip it.
        Assert.hasText(code, "code can not be null or empty.");
        this.code = code;
        this.locale = locale;
    }

    /**
     * 加载消息数据
     *
     * @param datasource 数据库数据源
     * @param locale     地点
     * @return 加载成功返回true，否则返回false
     */
    public abstract boolean loadMessage(DataSource datasource, Locale locale);

    /**
     * 获取Locale
     *
     * @return Locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * 设置Locale
     *
     * @param locale 地点
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * 获取代码
     *
     * @return 代码
     */
    public String getCode() {
        return code;
    }

    /**
     * 设置代码
     *
     * @param code 代码
     */
    public void setCode(String code) {
        // There is no emptiness check here, unlike the two-argument constructor.
        this.code = code;
    }

    /**
     * 获取消息类型代码
     *
     * @return 消息类型代码
     */
    public String getType() {
        return type;
    }

    /**
     * 设置消息类型代码
     *
     * @param type 消息类型代码
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取消息标题
     *
     * @return 消息标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置消息标题
     *
     * @param title 消息标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取基本消息
     *
     * @return 基本消息
     */
    public String getBasicMessage() {
        return basicMessage;
    }

    /**
     * 设置基本消息
     *
     * @param basicMessage 基本消息
     */
    public void setBasicMessage(String basicMessage) {
        this.basicMessage = basicMessage;
    }

    /**
     * 获取消息详细
     *
     * @return 获取消息详细
     */
    public String getDetailMessage() {
        return detailMessage;
    }

    /**
     * 设置消息详细
     *
     * @param detailMessage 消息详细
     */
    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    /**
     * 获取消息注释
     *
     * @return 消息注释
     */
    public String getNotice() {
        return notice;
    }

    /**
     * 设置消息注释
     *
     * @param notice 消息注释
     */
    public void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * 获取基本消息的格式化
     *
     * @return 格式化 对象
     */
    public MessageFormat getBasicMessageFormat() {
        return basicMessageFormat;
    }

    /**
     * 设置基本消息的格式化
     *
     * @param messageFormat 格式化 对象
     */
    public void setBasicMessageFormat(MessageFormat messageFormat) {
        this.basicMessageFormat = messageFormat;
    }

    /**
     * 获取消息详细的格式化
     *
     * @return 格式化 对象
     */
    public MessageFormat getDetailMessageFormat() {
        return detailMessageFormat;
    }

    /**
     * 设置消息详细的格式化
     *
     * @param messageFormat 格式化 对象
     */
    public void setDetailMessageFormat(MessageFormat messageFormat) {
        this.detailMessageFormat = messageFormat;
    }

    /**
     * 格式化显示消息。用于错误日志。
     *
     * @return 格式化显示消息
     */
    public String toString() {
        // Fields that are null print as "null".
        StringBuffer buffer = new StringBuffer();
        buffer.append("[DatabaseMessage:");
        buffer.append(" locale: ").append(locale);
        buffer.append(" code: ").append(code);
        buffer.append(" type: ").append(type);
        buffer.append(" title: ").append(title);
        buffer.append(" basicMessage: ").append(basicMessage);
        buffer.append(" detailMessage: ").append(detailMessage);
        buffer.append(" basicMessageFormat: ").append(basicMessageFormat);
        buffer.append(" detailMessageFormat: ").append(detailMessageFormat);
        buffer.append(" notice: ").append(notice);
        buffer.append("]");
        return buffer.toString();
    }
}
