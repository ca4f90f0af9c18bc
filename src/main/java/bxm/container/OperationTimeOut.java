/*
 * A deadline in epoch milliseconds paired with a weakly referenced resource, which the polling
 * thread cancels once the deadline has passed. Only java.sql.Statement resources are acted on.
 * cancelOperation makes a separate maximum-priority thread that calls cancel, so a slow driver
 * call does not hold up the poller.
 */
package bxm.container;

import bxm.common.util.Assert;
import bxm.common.util.concurrent.NamedExecutors;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 経過時間タイムアウトによるOperationのキャンセル対象。
 * 対応リソース: java.sql.Statement
 */
public class OperationTimeOut {

    Logger logger = LoggerFactory.getLogger(OperationTimeOut.class);
    
    long cancelTimeIfAfter;
    
    WeakReference<Object> resourceRef;
    
    /**
     * コンストラクタ。
     * @param cancelTimeIfAfter　タイムアウト時刻(epoch)
     * @param resourceRef Operateできるリソースをもつ WeakReference
     */
    public OperationTimeOut(long cancelTimeIfAfter, WeakReference<Object> resourceRef){

    	if(cancelTimeIfAfter <= System.currentTimeMillis()){ //既にタイムアウト時刻を過ぎている場合は残り時間を検査する
    		Operationcontext.checkRemainTimeout();
    	}
    	// Runs after the remaining-time check, so a null reference is rejected only if that check
    	// returns normally.
    	Assert.notNull(resourceRef);
    	this.cancelTimeIfAfter = cancelTimeIfAfter;
    	this.resourceRef = resourceRef;
    }
    
    /**
     * タイムアウトしたらCANCELする。当メソッドはOperationTimeoutPollingThreadによってCALLされる。
     * resourceRefにあるリソースがStatementでない場合には、本メソッドは何もしない。
     */
    void cancelOperation(){
    	logger.debug("cancel operation invoked.");
    	// The reference is weak, so a statement that has been garbage-collected yields null and
    	// nothing is cancelled.
    	Object resource = resourceRef.get();
    	if (resource!=null && resource instanceof Statement){
    		final Statement stmt = (Statement) resource;
    		Thread th = NamedExecutors.newPrivilegedThread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					// A closed statement is only logged, not cancelled.
    					if(!stmt.isClosed()){
    						logger.debug("statement {} will be canceled.",stmt);
    						stmt.cancel();
    						logger.debug("statement {} is canceled.",stmt);
    					}else{
    						logger.debug("statement {} to be canceled is alredy closed.",stmt);
    					}
    					
    				} catch (SQLException e) {
    					logger.warn("statemtn {} cancel statement is failed.", e);
    				}
    			}
    		}, "OperationTimeOut", true);
    		th.setPriority(Thread.MAX_PRIORITY);
    		th.start();
    	}
    }
}
