package bxm.deferred;

import bxm.instance.FrameworkInstance;
import bxm.omm.root.IOmmObject;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Placeholder defaults: the range starts at 1, the parallel count is 1, and each fetch returns one
 * dummy record. Subclasses override what they need.
 */
public abstract class AbstractDeferredProcessor <T> implements DeferredProcessor {

	private FrameworkInstance instance;
	
	/**
	 * 이 메소드는 deferredprocessing 최초 시작 범위를 리턴한다.
	 * 아무런 변경 없이 Dumum으로 실행되는 원시적인 타입으로 리턴한다.
	 * @return
	 */
	@Override
	public Long getInitialRangeBeginIndex(String nodeNm, String containerNm, String contextNm, String appNm, String beanNm) throws Exception {
		// DeferredContextService adds one to this value before fetching, so the default 1 makes
		// fetching start at index 2.
		return 1L;
	}
	
	/**
	 * 동시에 처리해야할 deferred task 갯수를 리턴한다.
	 * 아무런 변경 없이 Dumum으로 실행되는 원시적인 타입으로 리턴한다.
	 * @param nodeNm
	 * @param containerNm
	 * @param contextNm
	 * @param appNm
	 * @param beanNm
	 * @return
	 */
	@Override
	public Integer getDeferredServiceParallelCount(String nodeNm, String containerNm, String contextNm, String appNm, String beanNm) throws Exception {
		return 1;
	}	
	
	/**
	 * 저널을 발행하기 위해 처리할 데이터를 List<IOmmObject>의 타입으로 리턴한다.
	 * 아무런 변경 없이 Dumum으로 실행되는 원시적인 타입으로 리턴한다.
	 * @return
	 */
	@Override
	public List<IOmmObject> getDataSetToProcess(String nodeNm, String containerNm, String contextNm, String appNm, String beanNm, long minbeginIdx, int count) throws Exception{
		List<IOmmObject> returnIOmmObjects = new ArrayList<IOmmObject>();
		// The dummy ignores set and returns null from every get. Each rake cycle therefore
		// enqueues exactly one runner.
		IOmmObject dummyObject=new IOmmObject(){
			private static final long serialVersionUID = -7028189632366295867L;
			@Override
			public void set(String key, Object value) {}
			@Override
			public Object get(String key) {
				return null;
			}};
		returnIOmmObjects.add(dummyObject);		
		return returnIOmmObjects;
	}	

	/**
	 * javax.sql.DataSource amdin connection를 이용하여 deferredProcess를 실행한다.
	 * 
	 * @param admin connection DataSource
	 * @return
	 */
	public abstract boolean deferredProcess(DataSource dataSource) throws Exception;
	
	/**
	 * 저널을 발행하기 위해 처리되는 application에서 사용할 지금 처리되고 있는 DeferredService에서 사용할 수 있는 선언필요한 argument를 List<T>의 타입으로 리턴한다.
	 * 이것을 에를 들어 Object [] type 처럼 리턴 할 수 있다.
	 * 
	 * @return
	 */
	public abstract List<T> getDeferredMainInfo() throws Exception;	
	
	@Override
	public boolean deferredProcess(IOmmObject journalObj) throws Exception {
		// Returns false for every journal object. A subclass that processes journals must override
		// this.
		return false;
	}		

	public void setFrameworkInstance(FrameworkInstance instance) {
		this.instance = instance;
	}

	public FrameworkInstance getFrameworkInstance() {
		return this.instance;
	}
	
	

}
