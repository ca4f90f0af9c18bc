package bxm.inf.trace;

import bxm.request.ContextHeader;

import javax.sql.DataSource;

/**
 * Records raw request and response bytes for a header. The first parameter is a DataSource object
 * even though it is named like a name.
 */
public interface InterfaceMessageTrace {
    
    /**
     * 인터페이스 메세지를 남긴다.
     * 
     * @param jndiDataSourceName
     * @param header
     * @param requestMessage
     * @throws Exception
     */
    public void traceRequestMessage(DataSource jndiDataSourceName, ContextHeader header, byte[] requestMessage) throws Exception;
    
    /**
     * 인터페이스 메세지를 남긴다.
     * 
     * @param jndiDataSourceName
     * @param header
     * @param responseMessage
     * @throws Exception
     */
    public void traceResponseMessage(DataSource jndiDataSourceName, ContextHeader header, byte[] responseMessage) throws Exception;
    
}
