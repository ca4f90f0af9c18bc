/*
 * Writes a framework instance's registration rows through RegistrationJdbcRepository when the
 * instance becomes managed, and removes them when it becomes unmanaged, both only if the
 * instance's application loader enables the internal instance registry. Each event carries the
 * instance inside a WeakReference, and a cleared reference makes the handler do nothing. If the
 * first registration throws, a ScheduledTaskRegistrar runs a retry task on a PeriodicTrigger until
 * one run finishes without throwing, and that run destroys the registrar. The other four lifecycle
 * callbacks do no work.
 */
package bxm.instance.lifecycle;

import bxm.app.DeployedApplication;
import bxm.common.event.scheduling.PeriodicTrigger;
import bxm.common.event.scheduling.ScheduledTaskRegistrar;
import bxm.common.util.StringUtils;
import bxm.common.util.concurrent.NamedExecutors;
import bxm.instance.FrameworkInstance;
import bxm.instance.config.RegistrationJdbcRepository;
import bxm.instance.event.InstanceEvent;
import bxm.instance.event.InstanceListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database Registry 컨텍스트가 활성화된 경우 Instance 정보를 Database 테이블에 적재하고 삭제하는 역할을 수행하는 FrameworkInstance-Listener
 * 
 */
public class InstanceRegistrationListener implements InstanceListener {

    private Logger logger = LoggerFactory.getLogger(InstanceRegistrationListener.class);

    @Override
    public void managedInstance(InstanceEvent e) {
        Object source = e.getSource();

        if (source instanceof WeakReference) {
            // The cast is unchecked: the source is taken to wrap a FrameworkInstance, and get()
            // returns null once that instance has been collected, which skips all work below.
            WeakReference<FrameworkInstance> ref = (WeakReference<FrameworkInstance>) source;
            final FrameworkInstance instance = ref.get();

            if (instance != null) {
                try {
                    if (instance.getApplicationLoader().useInternalRegistryForInstance()) {
                        // 인스턴스 정보를 입력
                        RegistrationJdbcRepository.registerInstanceInfos(instance.getDatasource(), instance);
                        logger.info("framework instance [{}/{}] is managed.", instance.getName(), instance.getUUID());
                    } else {
                        // With the instance registry flag off, the instance is still logged as
                        // managed, but no row is written and no retry is scheduled.
                        logger.info("framework instance [{}/{}] is managed. but instance registration is skipped.", instance.getName(), instance.getUUID());
                    }
                } catch (Throwable ex) {
                    // Any Throwable, Errors included, is caught here, so the event publisher never
                    // sees the failure; registration moves to the retry task instead.
                    logger.warn("framework instance [{}/{}] registration is failed, instance will be not managed.", instance.getName(), instance.getUUID(), ex);
                    // Retry 작업 Scheduler 등록
                    logger.info("framework instance [{}/{}] registration retry task will be started.", instance.getName(), instance.getUUID());
                    // The registrar is final so that the anonymous task can call destroy() on it,
                    // which is how the retries end from inside the task.
                    final ScheduledTaskRegistrar registry = new ScheduledTaskRegistrar();
                    registry.addTriggerTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If a management service URL with text already exists for this
                                // UUID, or the instance registry flag is now off, only the else
                                // branch runs and the registrar is destroyed without writing;
                                // otherwise the instance rows are written again.
                                String serviceUrl = RegistrationJdbcRepository.retrieveMgmtServiceUrl(instance.getDatasource(), instance.getUUID());
                                if (!StringUtils.hasText(serviceUrl) && instance.getApplicationLoader().useInternalRegistryForInstance()) {
                                    // 인스턴스 정보를 입력
                                    RegistrationJdbcRepository.registerInstanceInfos(instance.getDatasource(), instance);
                                    logger.info("framework instance [{}/{}] is managed.", instance.getName(), instance.getUUID());

                                    // Applications deployed before this retry are registered here
                                    // as well; for each one, its rows for this instance UUID are
                                    // cleared before being registered again.
                                    if (instance.getApplicationLoader().useInternalRegistryForApplication()) {
                                        DeployedApplication[] depApps = instance.getDeployedApplicationsInternal();

                                        for (DeployedApplication depApp : depApps) {
                                            RegistrationJdbcRepository.clearApplicationInfos(instance.getDatasource(), depApp.getUUID(), instance.getUUID());
                                            RegistrationJdbcRepository.registerApplicationInfos(instance.getDatasource(), depApp, instance.getUUID());
                                        }
                                    }

                                    registry.destroy();
                                } else {
                                    registry.destroy();
                                }
                            } catch (Throwable th) {
                                // A failed run leaves the registrar running, so the trigger runs
                                // the task again on its next firing instead of giving up.
                                logger.warn("framework instance [{}/{}] registration is failed, instance will be not managed.", instance.getName(), instance.getUUID(), th);
                                logger.info("framework instance [{}/{}] registration retry task will be started.", instance.getName(), instance.getUUID());
                            }
                        }
                    }, new PeriodicTrigger(5L, 300000L, TimeUnit.MINUTES));
                    // The trigger's arguments are given in TimeUnit.MINUTES, and start() launches
                    // the schedule on a thread from the named privileged thread factory.
                    registry.start(NamedExecutors.namedPrivilegedThreadFactory("Framework_ApplicationLoader"));
                }
            }
        }
    }

    @Override
    public void unmanagedInstance(InstanceEvent e) {
        Object source = e.getSource();

        if (source instanceof WeakReference) {
            WeakReference<FrameworkInstance> ref = (WeakReference<FrameworkInstance>) source;
            FrameworkInstance instance = ref.get();

            if (instance != null) {
                try {
                    if (instance.getApplicationLoader().useInternalRegistryForInstance()) {
                        // Unlike registration, a failed removal is only logged below and is never
                        // retried.
                        RegistrationJdbcRepository.clearInstanceInfos(instance.getDatasource(), instance.getUUID());
                        logger.info("framework instance [{}/{}] is unmanaged.", instance.getName(), instance.getUUID());
                    }
                } catch (Throwable ex) {
                    logger.warn("framework instance [{}/{}] removal from managed instance list is failed.", instance.getName(), instance.getUUID(), ex);
                }
            }
        }
    }

    /**
     * No work is done for this event or for the three callbacks after it.
     */
    @Override
    public void postInstanceInitialize(InstanceEvent e) {
        // do nothing
    }

    @Override
    public void prepareInstanceDestroy(InstanceEvent e) {
        // do nothing
    }

    @Override
    public void applicationDeployStarted(InstanceEvent e) {
        // do nothing
    }

    @Override
    public void applicationDeployCompleted(InstanceEvent e) {
        // do nothing
    }

}
