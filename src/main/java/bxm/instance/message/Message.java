/*
 * Defines the read-only view every message exposes: code, type, title, basic and detail text, and
 * optional MessageFormat objects for parameterized text, plus integer message type constants that
 * the MessageType enum pairs with display names.
 */
package bxm.instance.message;

import java.text.MessageFormat;

/**
 * 消息接口，所有消息对象都必须实现此接口。
 */
public interface Message {
    /**
     * 消息类型
     */
    static int INFO_MESSAGE = 1;
    /**
     * Interface fields are implicitly public, static and final, so these are constants.
     */
    static int WARN_MESSAGE = 2;
    static int ERROR_MESSAGE = 3;
    static int QUESTION_MESSAGE = 4;

    /**
     * 消息类型枚举
     */
    public enum MessageType {
        /**
         * Each constant pairs one of the integer constants above with a display name; type()
         * returns the integer and typeName() the name.
         */
        I(INFO_MESSAGE, "Information"),
        W(WARN_MESSAGE, "Waring"),
        E(ERROR_MESSAGE, "Error"),
        Q(QUESTION_MESSAGE, "Question");

        private int type;
        private String typeName;

        MessageType(int type, String typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public int type() {
            return type;
        }

        public String typeName() {
            return typeName;
        }
    }

    /**
     * 获取消息代码
     *
     * @return 消息代码
     */
    public String getCode();

    /**
     * 获取消息类型代码
     *
     * @return 消息类型代码
     */
    public String getType();

    /**
     * 获取消息标题
     *
     * @return 消息标题
     */
    public String getTitle();

    /**
     * 获取基本消息
     *
     * @return 基本消息
     */
    public String getBasicMessage();

    /**
     * 获取消息详细
     *
     * @return 获取消息详细
     */
    public String getDetailMessage();

    /**
     * 获取基本消息的格式化
     *
     * @return 格式化 对象
     */
    MessageFormat getBasicMessageFormat();

    /**
     * 获取消息详细的格式化
     *
     * @return 格式化 对象
     */
    MessageFormat getDetailMessageFormat();

}
