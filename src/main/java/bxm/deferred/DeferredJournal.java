package bxm.deferred;

import bxm.omm.root.IOmmObject;

/**
 * A single-method contract that issues the journal for one record. It may throw any exception.
 */
public interface DeferredJournal {

	/**
	 * deferred processor에서 DeferredServiceExecutor 프레임워크에서 nomad application을 호출하는 경우
	 * 수행해야 할 본 application에 대한 journal을 발행한다.
	 * 
	 * @param dataSet
	 */
	public void issueJournal(IOmmObject dataSet) throws Exception;
}
