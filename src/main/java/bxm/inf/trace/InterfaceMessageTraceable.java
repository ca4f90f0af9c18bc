/*
 * Setter-injection contract for objects that accept an InterfaceMessageTrace for recording
 * interface messages.
 */
package bxm.inf.trace;

public interface InterfaceMessageTraceable {
    
    /**
     * interfaceMessageTrace를 설정한다.
     * 
     * @param interfaceMessageTrace
     */
    public void setInterfaceMessageTrace(InterfaceMessageTrace interfaceMessageTrace);
    
}
