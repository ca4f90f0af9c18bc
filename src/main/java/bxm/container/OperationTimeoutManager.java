/*
 * A process-wide singleton, created when the class initializes, that owns one
 * OperationTimeoutPollingThread. The constructor starts that checker on its own maximum-priority
 * thread. Each add and cancel method delegates to the checker while holding the manager's lock.
 * The checker also synchronizes its own methods. close only empties the checker's list and leaves
 * the polling loop running.
 */
package bxm.container;

import bxm.common.util.concurrent.NamedExecutors;

/**
 * タイムアウトによるオペレーション強制終了マネージャー
 * タイムアウト時にOperationを強制的に終了できる手段を提供する。
 */
public class OperationTimeoutManager {
    
    private static final String OPERATION_TIMEOUTPOLLING_INTERVAL = "operationTimeout.Interval";

    private static OperationTimeoutManager manager = new OperationTimeoutManager();

    /**
     * The interval property is read once; when it is absent or rejected, the checker keeps its
     * 1000 ms default.
     */
    private OperationTimeoutPollingThread timeoutChecker =  new OperationTimeoutPollingThread(System.getProperty(OPERATION_TIMEOUTPOLLING_INTERVAL));

    private OperationTimeoutManager(){
        // The thread is started from the constructor, so polling begins as soon as the singleton
        // is created.
        Thread th = NamedExecutors.newPrivilegedThread(timeoutChecker, "OperationTimeoutPollingThread", true);
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }
    
    /**
     * OperationTimeoutManager
     * @return OperationTimeoutManager
     */
    public static OperationTimeoutManager getOperationTimeOutManager(){
        return manager;
    }
    
    /**
     * OperationTimeOut
     * @param timeout OperationTimeOut
     */
    public synchronized void addOperationTimeout(OperationTimeOut timeout){
        timeoutChecker.addTimeOut(timeout);
    }
    
    /**
     * OperationTimeOutを解除する。
     * @param timeout OperationTimeOut
     */
    public synchronized void cancelOperationTimeout(OperationTimeOut timeout){
        timeoutChecker.removeTimeout(timeout);
    }
    
    /**
     * OperationTimeOut
     * @param cancelTimeIfAfter cancelTimeIfAfter
     * @param timeoutResource timeoutResource
     */
    public synchronized void addOperationTimeoutResource(long cancelTimeIfAfter, Object timeoutResource){
        timeoutChecker.addTimeOutResource(cancelTimeIfAfter,timeoutResource);
    }
    
    /**
     * OperationTimeOut
     * @param timeoutResource tmeoutResource
     */
    public synchronized void cancelOperationTimeoutResource(Object timeoutResource){
        timeoutChecker.removeTimeoutResource(timeoutResource);
    }
    
    /**
     * close
     */
    public void close() {
        // Not synchronized on the manager; it relies on clearAllTimeout's own lock.
        timeoutChecker.clearAllTimeout();
    }    
}
