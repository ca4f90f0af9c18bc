package bxm.app;

import bxm.instance.ServiceNotFoundException;
import bxm.instance.ServiceOperationNotFoundException;
import bxm.service.Service;
import bxm.service.ServiceOperation;

/**
 * BxmApplication 내의 deploy 되어있는 서비스를 관리하는 인터페이스이다.
 * 
 *
 */
public interface ServiceRegistry {
	
	/**
	 * Parameter 로 넘어온 서비스명으로 등록된 서비스 정보를 얻어온다.
	 * @param serviceName
	 * @return
	 */
	public Service lookupService(String serviceName) throws ServiceNotFoundException;
	
	/**
	 * Parameter들로 넘어온 서비스명에 속한 서비스 오퍼레이션명으로 등록된 정보를 얻어온다.
	 * @param serviceName
	 * @param operationName
	 * @return
	 * @throws ServiceOperationNotFoundException
	 */
	public ServiceOperation lookupServiceOperation(String serviceName, String operationName) throws ServiceOperationNotFoundException;
	
	/**
	 * Parameter로 넘어온 서비스명을 key로 서비스를 등록한다.
	 * @param serviceName
	 * @param service
	 */
	public void registerService(String serviceName, Service service);
	
    /**
     * Parameter로 넘어온 서비스명이 등록되어 있는지 확인한다.
     * 
     * @param serviceName
     * @return
     */
    public boolean checkIfRegistered(String serviceName);
    
    /**
     * 등록된 서비스의 개수를 리턴한다.
     * 
     * @return
     */
    public int getServiceCount();
}
