/*
 * A Runnable that keeps pending timeouts in an array, where null marks a free slot and count
 * tracks the occupied ones. Adding fills the first free slot and grows the array when count
 * reaches its length. Removal finds an entry by identity, either of the OperationTimeOut itself or
 * of the object its weak reference points to. run loops forever: it sleeps for the interval and
 * then calls checkTimeouts. checkTimeouts cancels every entry whose deadline has passed and clears
 * that slot under the lock. The add, remove and clear methods are synchronized on this object.
 */
package bxm.container;

import bxm.common.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * 与えられたタイムアウト時刻とCANCELすべきリソースを定期的にIntervalのインターバルでPollingし、
 * タイムアウト時刻を過ぎたものをCANCELして対象リストから削除する。
 * 
 * */
public class OperationTimeoutPollingThread implements Runnable {

    /**
     * Milliseconds between polls; 1000 unless the constructor accepts a property value.
     */
    private long sleepInterval = 1000;
    
    /**
     * Starts with two slots; the add methods enlarge it.
     */
    private OperationTimeOut []timeOuts = new OperationTimeOut[2];
    
    /**
     * Number of non-null slots; checkTimeouts skips the scan when it is 0.
     */
    private int count = 0;

    OperationTimeoutPollingThread(String sleepInterval) {
        // A value that passes isDigit but is too large for a long makes parseLong throw, and the
        // default is kept; "250" gives a 250 ms interval.
        if (StringUtils.isDigit(sleepInterval)) {
            try {
                this.sleepInterval = Long.parseLong(sleepInterval);
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * 無限ループ
     */
    @Override
    public void run() {
        while (true) {
            try {
                // An interrupted sleep is ignored, so the check runs early and the loop carries
                // on.
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
            }
            checkTimeouts();
        }
    }
   
    /**
     * OperationTimeOut
     * @param timeout タイムアウト
     */
    public synchronized void addTimeOut(OperationTimeOut timeout){
        int i = 0;
        // Growth multiplies the length by four here, so a full two-slot array becomes eight slots
        // with the old entries copied to the front.
        if(count >= timeOuts.length){
            OperationTimeOut []bigger = new OperationTimeOut[timeOuts.length * 4];
            System.arraycopy(timeOuts, 0, bigger, 0, timeOuts.length);
            timeOuts = bigger;
        }
        for(; i< timeOuts.length ; i++){
            if(timeOuts[i] == null){
                timeOuts[i] = timeout;
                count++;
                break;
            }
        }            
    }
    
    /**
     * OperationTimeOutを削除する。
     * @param timeout OperationTimeOut
     */
    public synchronized void removeTimeout(OperationTimeOut timeout){
        int i = 0;
        for(; i<timeOuts.length; i++){
            // Compared by identity, so only the exact instance that was added is removed.
            if(timeOuts[i] == timeout){
                timeOuts[i] = null;
                count--;
                break;
            }
        }
    }
    
    /**
     * OperationTimeOut
     * @param cancelTimeIfAfter cancelTimeIfAfter
     * @param timeoutResource timeoutResource
     */
    public synchronized void addTimeOutResource(long cancelTimeIfAfter, Object timeoutResource){
        int i = 0;
        if(count >= timeOuts.length){
            // This path doubles instead, so a full two-slot array becomes four.
            OperationTimeOut []bigger = new OperationTimeOut[timeOuts.length * 2];
            System.arraycopy(timeOuts, 0, bigger, 0, timeOuts.length);
            timeOuts = bigger;
        }
        for(; i< timeOuts.length ; i++){
            if(timeOuts[i] == null){
                // The resource is held only weakly, so registering it does not keep it from being
                // garbage-collected.
                timeOuts[i] = new OperationTimeOut(cancelTimeIfAfter, new WeakReference<Object>(timeoutResource));
                count++;
                break;
                
            }
        }
    }
    
    /**
     * OperationTimeOutResource
     * @param timeoutResource timeoutResource
     */
    public synchronized void removeTimeoutResource(Object timeoutResource){
        int i = 0;
        for(; i<timeOuts.length; i++){
            // Matches by identity on the referent; once a resource has been collected, get()
            // returns null and that entry can no longer be found by passing the resource.
            if(timeOuts[i]!= null && timeOuts[i].resourceRef.get() == timeoutResource){
                timeOuts[i] = null;
                count--;
                break;
            }
        }
    }
    
    /**
     * all TImeout clear.
     */
    public synchronized void clearAllTimeout(){
        // Back to the initial size: an empty array could never grow (0 * 4).
        timeOuts = new OperationTimeOut[2];
        // Pending entries are dropped without being cancelled.
        count = 0;
    }
    
    private void checkTimeouts(){
        long now = System.currentTimeMillis();
        // The array is scanned without holding the lock; only the removal below is synchronized.
        if(count > 0){
            for(int i=0; i<timeOuts.length ; i++){
                OperationTimeOut timeout = timeOuts[i];
                // Any Throwable from one entry is swallowed, so a failing cancel neither ends the
                // scan nor kills the polling thread.
                try{
                    // The test is strict, so an entry whose deadline equals now waits for the next
                    // poll.
                    if (timeout != null && timeout.cancelTimeIfAfter < now){ //cancelすべき対象だったらキャンセルする。
                        timeout.cancelOperation();
                        synchronized (this) { //キャンセルを反映する
                            // Checked again under the lock because an add, remove or clear may
                            // have replaced the array or reused the slot since it was read, and
                            // count must drop only for the entry just cancelled.
                            if (i < timeOuts.length && timeOuts[i] == timeout) {
                                timeOuts[i] = null;
                                count--;
                            }
                        }
                    }
                }
                catch (Throwable th){
                }
            }
        }
    }
    
}
