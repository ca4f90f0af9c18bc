/*
 * Carries a deploy session to listeners together with the time the event was built.
 */
package bxm.instance.management.deployment;

import java.lang.ref.WeakReference;
import java.util.EventObject;

/**
 * DeploymentSession事件
 */
public class DeploymentSessionEvent extends EventObject {

    private static final long serialVersionUID = -904751899572541850L;

    /** 创建事件的时间 */
    private final long timestamp;

    /**
     * 构造函数
     *
     * @param source DeploySession
     */
    public DeploymentSessionEvent(DeploySession source) {
        // The event source is the WeakReference, not the session, so listeners must call get() on
        // it, which returns null once the session has been collected.
        super(new WeakReference<DeploySession>(source));
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 获取创建事件的时间
     *
     * @return long
     */
    public long getTimestamp() {
        return timestamp;
    }
}
