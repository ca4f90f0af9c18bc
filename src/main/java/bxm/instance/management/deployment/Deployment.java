package bxm.instance.management.deployment;

/**
 * 应用程序部署接口
 */
public interface Deployment {
    /**
     * Deploy Session 有效
     */
    public static final int SESSION_VALID = 0x00000001;
    /**
     * Deploy Session 无效
     */
    public static final int SESSION_INVALIDATED = 0x00000002;

    /**
     * 默认的 Deploy Session 超时的时间(以毫秒为单位) [30分钟]
     */
    public static final long DEFAULT_SESSION_TIMEOUT = 1800000L;

}
