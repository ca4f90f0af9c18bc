package bxm.inf.trace;

/**
 * trace기능을 가진 객체가 구현해야하는 인터페이스이다.
 * 
 */
public interface InterfaceTraceable {

    /**
     * trace수행 빈을 설정한다.
     * 
     * @param interfaceTrace
     */
    public void setInterfaceTrace(InterfaceTrace interfaceTrace);
    
}
