package bxm.instance.event;

import java.util.EventListener;

/**
 * Every callback receives an InstanceEvent whose source is a WeakReference to the instance, not
 * the instance itself.
 */
public interface InstanceListener extends EventListener {

    /**
     * triggers after framework seemed over building instance data. at this
     * stage instance fully available
     *
     * @param e instance event
     */
    void postInstanceInitialize(InstanceEvent e);

    /**
     * triggers before framework cleared instance data. at this stage framework
     * is still available.
     *
     * @param e instance event
     */
    void prepareInstanceDestroy(InstanceEvent e);

    void managedInstance(InstanceEvent e);

    void unmanagedInstance(InstanceEvent e);

    void applicationDeployStarted(InstanceEvent e);

    void applicationDeployCompleted(InstanceEvent e);

}
