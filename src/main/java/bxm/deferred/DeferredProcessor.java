package bxm.deferred;

import bxm.omm.root.IOmmObject;

import java.util.List;

/**
 * DeferredContextService calls these each cycle. It adds one to the begin index before use, and a
 * null parallel count keeps the pool size. Each batch holds at most count records, and
 * deferredProcess handles one journal record.
 */
public interface DeferredProcessor {
	
	/**
	 * 이 메소드는 deferredprocessing 최초 시작 범위를 리턴한다.
	 * 
	 * @return
	 */
	public Long getInitialRangeBeginIndex(String nodeNm, String containerNm, String contextNm, String appNm, String beanNm) throws Exception;
	
	/**
	 * 동시에 처리해야할 deferred task 갯수를 리턴한다.
	 * 
	 * @param nodeNm
	 * @param containerNm
	 * @param contextNm
	 * @param appNm
	 * @param beanNm
	 * @return
	 */
	public Integer getDeferredServiceParallelCount(String nodeNm, String containerNm, String contextNm, String appNm, String beanNm) throws Exception;	
	
	/**
	 * 저널을 발행하기 위해 처리할 데이터를 List<IOmmObject>의 타입으로 리턴한다.
	 * 
	 * @return
	 */
	public List<IOmmObject> getDataSetToProcess(String nodeNm, String containerNm, String contextNm, String appNm, String beanNm, long minbeginIdx, int count) throws Exception;

	/**
	 * 전달받은 journal 오브젝트에 대해 deferredProcess를 실행한다.
	 * 
	 * @return
	 */
	public boolean deferredProcess(IOmmObject journalObj) throws Exception;
	
}
