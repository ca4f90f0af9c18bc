package bxm.instance.message;

import bxm.common.util.Assert;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * ResourceBundle中的消息对象
 */
public class ResourceBundleMessage implements Message {

    /** 地点 */
	protected Locale locale;
    /** 消息代码 */
	protected String code;
    /** 消息类型代码 */
	protected String type;
    /** 消息标题 */
	protected String title;
    /** 基本消息 */
	protected String basicMessage;
    /** 消息详细 */
	protected String detailMessage;
    /** 基本消息的格式化 */
	protected MessageFormat basicMessageFormat;
    /** 消息详细的格式化 */
	protected MessageFormat detailMessageFormat;

    /**
     * 构造函数
     *
     * @param code 消息代码
     */
	public ResourceBundleMessage(String code) {
		// The locale stays null when this constructor is used.
		this(code, null);
	}

    /**
     * 构造函数
     *
     * @param code   消息代码
     * @param locale 地点
     */
	public ResourceBundleMessage(String code, Locale locale) {
		// The code doubles as basic and detail text until setters replace it; for example, code
		// "E001" gives basic "E001".
		this(code, locale, code, code);
	}

    /**
     * 构造函数
     *
     * @param code          消息代码
     * @param locale        地点
     * @param basicMessage  基本消息
     * @param detailMessage 详细消息
     */
	public ResourceBundleMessage(String code, Locale locale, String basicMessage, String detailMessage) {
		// Code must contain text here; setCode later applies no such check.
		Assert.hasText(code, "message code can not be null or empty.");
		this.code = code;
		this.locale = locale;
		this.basicMessage = basicMessage;
		this.detailMessage = detailMessage;
	}

    /**
     * 获取区域
     *
     * @return 区域
     */
	public Locale getLocale() {
		return locale;
	}

    /**
     * 设置区域
     *
     * @param locale 区域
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
		// This is not checked, so code can become null or empty after construction.
		this.code = code;
	}

    /**
     * 获取类型
     *
     * @return 类型
     */
	public String getType() {
		return type;
	}

    /**
     * 设置类型
     *
     * @param type 类型
     */
	public void setType(String type) {
		this.type = type;
	}

    /**
     * 获取标题
     *
     * @return 标题
     */
	public String getTitle() {
		return title;
	}

    /**
     * 设置标题
     *
     * @param title 标题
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
     * 获取详细信息
     *
     * @return 详细信息
     */
	public String getDetailMessage() {
		return detailMessage;
	}

    /**
     * 设置详细信息
     *
     * @param detailMessage 详细信息
     */
	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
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
		// The formats default to null, so MessageResolver returns the plain strings until a format
		// is set.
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
        // Unlike DatabaseMessage there is no notice field, so none is printed.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ResourceBundleMessage:");
        buffer.append(" locale: ").append(locale);
        buffer.append(" code: ").append(code);
        buffer.append(" type: ").append(type);
        buffer.append(" title: ").append(title);
        buffer.append(" basicMessage: ").append(basicMessage);
        buffer.append(" detailMessage: ").append(detailMessage);
        buffer.append(" basicMessageFormat: ").append(basicMessageFormat);
        buffer.append(" detailMessageFormat: ").append(detailMessageFormat);
        buffer.append("]");
        return buffer.toString();
    }
}
