/*
 * Turns a message code into display text for the current request. The message source comes from
 * the current trace context, or from SystemMessageResolver when there is no context, and the
 * locale comes from the context header or falls back to the JVM default. When no source or message
 * is found, the code itself is returned as the text. With arguments, text is produced by the
 * message's MessageFormat, locked per format object because MessageFormat is not thread-safe.
 */
package bxm.instance.message;

import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.container.ServiceTraceContextImpl;
import bxm.request.ContextHeader;

import java.util.Locale;

/**
 * 格式化消息
 */
public class MessageResolver {

    /**
     * 获取基本消息，基于代码及消息参数基本部分（不包含详细消息参数）
     *
     * @param code     消息代码
     * @param bascArgs 消息参数基本部分
     * @return 基本消息
     */
    public static String resolveBasicMessage(String code, Object[] bascArgs) {

        final MessageSource messageSource = getMessageSource();
        final Locale locale = getLocale();

        String basicMessage = code;

        if (messageSource != null) {
            final Message message = messageSource.getMessage(code, locale);

            if (message != null) {
                // The format is used only when it exists and there is at least one argument.
                // Otherwise the stored basic text is returned as is, which may be null even though
                // the method started from the code.
                if (message.getBasicMessageFormat() != null && bascArgs != null && bascArgs.length > 0) {
                    // The MessageFormat belongs to a message that other threads may also hold, so
                    // formatting is serialized on that object.
                    synchronized (message.getBasicMessageFormat()) {
                        basicMessage = message.getBasicMessageFormat().format(bascArgs);
                    }
                } else {
                    basicMessage = message.getBasicMessage();
                }
            }
        }

        return basicMessage;
    }

    /**
     * 获取详细消息，基于代码及消息参数详细部分（不包含基本消息参数）
     *
     * @param code     消息代码
     * @param dtlArgs 消息参数详细部分
     * @return 详细消息
     */
    public static String resolveDetailMessage(String code, Object[] dtlArgs) {

        final MessageSource messageSource = getMessageSource();
        final Locale locale = getLocale();

        String detailMessage = code;

        if (messageSource != null) {
            final Message message = messageSource.getMessage(code, locale);

            if (message != null) {
                // Unlike resolveMessages, a blank stored detail is returned unchanged here, not
                // replaced by a space.
                if (message.getDetailMessageFormat() != null && dtlArgs != null && dtlArgs.length > 0) {
                    synchronized (message.getDetailMessageFormat()) {
                        detailMessage = message.getDetailMessageFormat().format(dtlArgs);
                    }
                } else {
                    detailMessage = message.getDetailMessage();
                }
            }
        }

        return detailMessage;
    }

    /**
     * 伴随类型地区，基于代码及消息参数创建基本消息和详细消息（同时包含基本消息参数和详细消息参数）
     *
     * @param code     消息代码
     * @param bascArgs 消息参数基本部分
     * @param dtlArgs 消息参数详细部分
     * @return 基本消息和详细消息
     */
    public static String[] resolveMessages(String code, Object[] bascArgs, Object[] dtlArgs) {
        MessageSource messageSource = getMessageSource();
        Locale locale = getLocale();

        String basicMessage = code;
        String detailMessage = code;

        if (messageSource != null) {
            final Message message = messageSource.getMessage(code, locale);

            if (message != null) {
                if (message.getBasicMessageFormat() != null && bascArgs != null && bascArgs.length > 0) {
                    synchronized (message.getBasicMessageFormat()) {
                        basicMessage = message.getBasicMessageFormat().format(bascArgs);
                    }
                } else {
                    basicMessage = message.getBasicMessage();
                }

                if (message.getDetailMessageFormat() != null && dtlArgs != null && dtlArgs.length > 0) {
                    synchronized (message.getDetailMessageFormat()) {
                        detailMessage = message.getDetailMessageFormat().format(dtlArgs);
                    }
                } else if (StringUtils.hasText(message.getDetailMessage())) {
                    detailMessage = message.getDetailMessage();
                } else {
                    detailMessage = " ";
                }
            }
        }

        return new String[]{basicMessage, detailMessage};
    }

    /**
     * 伴随类型地区，基于代码及消息参数创建基本消息和详细消息（同时包含基本消息参数和详细消息参数）
     *
     * @param code     消息代码
     * @param bascArgs 消息参数基本部分
     * @param dtlArgs 消息参数详细部分
     * @return Message
     */
    public static Message resolveMessage(String code, Object[] bascArgs, Object[] dtlArgs) {

        final MessageSource messageSource = getMessageSource();
        final Locale locale = getLocale();

        String basicMessage = code;
        String detailMessage = code;

        if (messageSource != null) {
            final Message message = messageSource.getMessage(code, locale);

            if (message != null) {
                if (message.getBasicMessageFormat() != null && bascArgs != null && bascArgs.length > 0) {
                    synchronized (message.getBasicMessageFormat()) {
                        basicMessage = message.getBasicMessageFormat().format(bascArgs);
                    }
                } else {
                    basicMessage = message.getBasicMessage();
                }

                if (message.getDetailMessageFormat() != null && dtlArgs != null && dtlArgs.length > 0) {
                    synchronized (message.getDetailMessageFormat()) {
                        detailMessage = message.getDetailMessageFormat().format(dtlArgs);
                    }
                } else if (StringUtils.hasText(message.getDetailMessage())) {
                    detailMessage = message.getDetailMessage();
                } else {
                    detailMessage = " ";
                }

                // The result is a new object carrying the resolved locale and the source message's
                // type and title alongside the formatted text.
                return new SimpleMessage(code, locale,
                        message.getType(), message.getTitle(), basicMessage, detailMessage);
            }
        }

        // Without a source or message, both texts equal the code and the locale is the JVM
        // default, not the one resolved from the context.
        return new SimpleMessage(code, Locale.getDefault(), basicMessage, detailMessage);
    }

    /**
     * 获取MessageSource
     *
     * @return MessageSource
     */
    private static MessageSource getMessageSource() {
        ServiceTraceContextImpl context = null;
        MessageSource messageSource = null;

        // The current context is cast to ServiceTraceContextImpl, so a context of any other type
        // raises ClassCastException here.
        context = (ServiceTraceContextImpl) ContextTrace.getCurrentContext();

        if (context != null) {
            messageSource = context.getMessageSource();
        } else {
            messageSource = SystemMessageResolver.getMessageSource();
        }

        return messageSource;
    }

    /**
     * 获取本地语言类型
     *
     * @return 本地语言类型
     */
    private static Locale getLocale() {
        ServiceTraceContextImpl context = null;
        ContextHeader header = null;
        Locale locale = null;

        context = (ServiceTraceContextImpl) ContextTrace.getCurrentContext();

        if (context != null) {
            header = context.getContextHeader();
            // Uses the header's locale only when both the header and its locale are present;
            // otherwise the JVM default.
            locale =  (header != null && header.getLocale() != null)? header.getLocale() : Locale.getDefault();
        } else {
            locale = Locale.getDefault();
        }

        return locale;
    }
}
