/*
 * Dispatches one received JMS message to subclass handlers and, when the request names a reply
 * destination, sends back a bytes reply that the subclass fills in. Subclasses supply the two
 * handlers and the configuration setters, while onMessage is the shared entry point and takes the
 * caller's Session. With no reply-to, only onMessageNoReply runs. Otherwise onMessageReply fills a
 * fresh response, which is then addressed from the request's reply-to, delivery mode and
 * correlation ID. Any Throwable is logged and swallowed, so the caller never sees a processing
 * failure.
 */
package bxm.inf.jms;

import bxm.container.ApplicationContainer;
import bxm.request.ContextHeader;
import bxm.request.RequestTrace;
import bxm.transaction.jms.support.JmsUtils;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jms ServiceEndpoint클래스들이 구현해야하는 추상 클래스이다.
 * 
 */
public abstract class JmsServiceEndpoint {

    public static String REMOTE_ADDR_PROPERTYNAME = "CONN_ADDRESS";

    private Logger logger = LoggerFactory.getLogger(JmsServiceEndpoint.class);

    /**
     * reply가 없는 메세지인 경우 처리한다.
     * 
     * @param msg
     */
    public abstract void onMessageNoReply(Message msg);

    /**
     * reply가 있는 메세지인 경우 처리한다.
     * 
     * @param request
     * @param response
     */
    public abstract void onMessageReply(Message request, Message response);

    /**
     * ApplicationContainer를 설정한다.
     * 
     * @param ac
     */
    public abstract void setApplicationContainer(ApplicationContainer ac);

    /**
     * 요청 메세지 헤더를 해석하기 위해 사용할 클래스를 설정한다.
     * 
     * @param clazz
     */
    public abstract void setHeaderClass(Class<? extends ContextHeader> clazz);

    /**
     * 요청 메세지 헤더를 통해 알게된 시스템 유저들의 요구(requirement)를 해석하기 위해 사용할 클래스를 설정한다.
     * 
     * @param clazz
     */
    public abstract void setRequestTraceClass(Class<? extends RequestTrace> clazz);

    /**
     * 인코딩을 설정한다.
     * 
     * @param encoding
     */
    public abstract void setEncoding(String encoding);

    public void onMessage(Message request, Session session) {

        // Both stay null unless the reply path gets that far, and the finally block sends only
        // when both were set, so a throw from onMessageReply leaves the producer null and no reply
        // goes out.
        MessageProducer replyProducer = null;
        Message response = null;

        try {
            if (request.getJMSReplyTo() == null) {
                onMessageNoReply(request);
            } else {
                response = session.createBytesMessage();
                onMessageReply(request, response);
                response.setJMSDestination(request.getJMSReplyTo());
                response.setJMSDeliveryMode(request.getJMSDeliveryMode());
                // Copying the correlation ID lets the requester match this reply to its request.
                response.setJMSCorrelationID(request.getJMSCorrelationID());
                replyProducer = session.createProducer(request.getJMSReplyTo());
                replyProducer.setDeliveryMode(request.getJMSDeliveryMode());
            }

        } catch (Throwable e) {
            // SLF4J logs the trailing exception with its stack trace rather than using it to fill
            // a placeholder.
            logger.error("exception occurred in processing message [{}] of session [{}].", request, session, e);
        } finally {
            // Because the send sits in finally, a failure after the producer is created, such as
            // one in setDeliveryMode, is logged and the reply is still sent.
            if (replyProducer != null && response != null) {
                try {
                    replyProducer.send(response);
                    logger.debug("reply message is sended to destination[{}].", request.getJMSReplyTo());
                    logger.debug("response is [{}].", response);
                } catch (JMSException e1) {
                    logger.error("send reply message for [{}] is failed.", request, e1);
                } finally {
                    // The producer is closed whether the send succeeded or threw.
                    JmsUtils.closeMessageProducer(replyProducer);
                }
            }
        }
    }
}
