/*
 * Holds the JMS connectors, message listeners and listener endpoints and drives their lifecycle
 * together. initialize walks connectors, then listeners, then endpoints, and stops at the first
 * one that returns false, leaving the later ones uninitialized and the earlier ones running.
 * destroy walks listeners first, then connectors, then endpoints.
 */
package bxm.inf.jms;

import bxm.Initializable;
import bxm.transaction.jms.JmsConnector;

import java.util.ArrayList;
import java.util.List;

public class MessageService implements Initializable{

    /**
     * The getters hand out these live lists, so whatever is added through them is exactly what
     * initialize and destroy iterate.
     */
    private List<JmsConnector> jmsConnectors = new ArrayList<JmsConnector>();
    
    private List<JmsMessageListener> jmsMessageListeners = new ArrayList<JmsMessageListener>();
    
    private List<MessageListenerServiceEndpoint> messageListenerServiceEndpoints = new ArrayList<MessageListenerServiceEndpoint>();

    /* (non-Javadoc)
     * @see bxm.Initializable#initialize()
     */
    public boolean initialize() {
        for(JmsConnector connector : jmsConnectors){
            if(connector.initialize() == false){
                return false;
            }
        }
        for(JmsMessageListener listener : jmsMessageListeners){
            if(listener.initialize() == false){
                return false;
            }
        }
        for(MessageListenerServiceEndpoint msgSEP : messageListenerServiceEndpoints){
            if(msgSEP.initialize() == false){
                return false;
            }
        }
        return true;
    }

    /**
     * @return the jmsConnectors
     */
    public List<JmsConnector> getJmsConnectors() {
        return jmsConnectors;
    }

    /**
     * @return the jmsMessageListeners
     */
    public List<JmsMessageListener> getJmsMessageListeners() {
        return jmsMessageListeners;
    }

    /**
     * @return the messageListenerServiceEndpoints
     */
    public List<MessageListenerServiceEndpoint> getMessageListenerServiceEndpoints() {
        return messageListenerServiceEndpoints;
    }

    /**
     * destroy checks no result and goes through every element of all three lists, whether or not
     * initialize reached it.
     */
    public void destroy() {
        for(JmsMessageListener listener : jmsMessageListeners){
            listener.destroy();
        }
        
        for(JmsConnector connector : jmsConnectors){
            connector.destroy();
        }
        
        for(MessageListenerServiceEndpoint msgSEP : messageListenerServiceEndpoints){
            msgSEP.destroy();
        }
    }
    
}
