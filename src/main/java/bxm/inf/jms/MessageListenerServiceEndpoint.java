/*
 * Contract for a configurable listener endpoint: setters supply the container, header and trace
 * classes, encoding, interface ID and concurrency, and initialize reports success as a boolean
 * before destroy releases it.
 */
package bxm.inf.jms;

import bxm.container.ApplicationContainer;
import bxm.request.ContextHeader;
import bxm.request.RequestTrace;

public interface MessageListenerServiceEndpoint {

    boolean initialize();
    
    void destroy();
    
    void setApplicationContainer(ApplicationContainer applicationContainer);
    
    void setHeaderClass(Class<? extends ContextHeader> headerClass);
    
    void setRequestTraceClass(Class<? extends RequestTrace> requestTraceClass);

    void setEncoding(String encoding);

    void setInterfaceId(String interfaceId);

    void setConcurrent(int concurrent);
    
}
