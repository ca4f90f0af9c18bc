/*
 * JMS exception listener that only logs each JMSException the provider reports, with its stack
 * trace, at error level, and takes no recovery action.
 */
package bxm.inf.jms;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * javax.jms.JMSException 발생을 처리하기 위해 구현된 {@link ExceptionListener}구현 클래스이다.
 * 
 */
public class SimpleJmsExceptionListener implements ExceptionListener {

    private Logger logger = LoggerFactory.getLogger(SimpleJmsExceptionListener.class);

    /*
     * (non-Javadoc)
     * @see
     * javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    public void onException(JMSException jmse) {
        logger.error("Current SimpleJmsExceptionListener processing jmsException.", jmse);
    }

}
