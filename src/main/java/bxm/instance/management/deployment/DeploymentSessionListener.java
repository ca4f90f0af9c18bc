package bxm.instance.management.deployment;

import java.util.EventListener;

/**
 * 任务发布Session监听器
 */
public interface DeploymentSessionListener extends EventListener {

    /**
     * 创建Session事件
     *
     * @param event 创建Session事件
     */
    void createdDeploySession(DeploymentSessionEvent event);

    /**
     * 销毁Session事件
     *
     * @param event 销毁Session事件
     */
    void destroyedDeploySession(DeploymentSessionEvent event);
}
