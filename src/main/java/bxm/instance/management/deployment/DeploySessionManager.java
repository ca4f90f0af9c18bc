/*
 * Keeps at most one deploy session, stored under the constant key DSESSION_KEY whatever the
 * application name, so a second create call fails until the current session is removed. Creating a
 * session copies each application's resource URL into a temporary .par file, records that file on
 * the session, notifies listeners, and only then stores the session. A background thread started
 * by the private constructor polls every 500 ms and invalidates activated, non-processing sessions
 * whose timeout has passed, removing them once invalid. Create, get, invalidate and destroy lock
 * the manager, while listener registration and event dispatch lock the listener list.
 */
package bxm.instance.management.deployment;

import bxm.common.util.Assert;
import bxm.common.util.concurrent.NamedExecutors;
import bxm.common.util.task.SimpleSyncTaskExecutor;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.instance.PreDeployApplicationRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DeploySession管理者，管理DeploySession的创建和销毁
 */
public class DeploySessionManager implements Runnable {
    private Logger logger = LoggerFactory.getLogger(DeploySessionManager.class);

    /**
     * 缓冲区大小
     */
    private final int BUFFER_SIZE = 4096;

    /**
     * DeploySession在缓存中的key
     */
    public static final String DSESSION_KEY = "DeploySessionManager";

    //启动部署的Session缓存
    private Map<String, DeploySession> sessions = new ConcurrentHashMap<String, DeploySession>();
    //监听部署Session的监听者
    private List<DeploymentSessionListener> listeners = new ArrayList<DeploymentSessionListener>();

    /**
     * 创建DeploySessionManager
     *
     * @return DeploySessionManager
     */
    public static DeploySessionManager newInstance() {
        // Each call builds a new manager, and each manager starts its own polling thread from the
        // constructor.
        return new DeploySessionManager();
    }

    /**
     * 构造函数，启动Session超时检查线程
     */
    private DeploySessionManager() {
        // Field initializers run before this body, so the sessions map and listener list already
        // exist when the new thread first enters run().
        Thread th = NamedExecutors.newPrivilegedThread(this, "Framework_DeploySessions", true);
        th.start();
    }

    /**
     * 为applicationName创建DeploySession
     *
     * @param applicationName     应用程序名称
     * @param resourceURL         应用程序资源URL
     * @return 创建好的DeploySession
     * @throws InvalidCommandException 创建失败
     */
    public synchronized DeploySession createDeploySession(String applicationName, URL resourceURL)
            throws InvalidCommandException {
        // The check uses the shared constant key, not applicationName, so any existing session
        // blocks a new one, even for a different application.
        if (sessions.containsKey(DSESSION_KEY)) {
            logger.info("application [{}] deploy session is already created", applicationName);
            throw new InvalidCommandException(CommandResponse.DEPLOY_SESSION_ALREADY_CREATED,
                    "application [" + applicationName + "] deploy session is already created");
        }

        // The temporary file is written before the event is published and the session is stored,
        // so a copy failure throws out of this method with the map unchanged and no created event
        // sent.
        DeploySession session = DeploySession.createSession(applicationName, resourceURL);
        createResourceTemporaryFile(session, applicationName, resourceURL);
        publishCreatedDeploySessionEvent(new DeploymentSessionEvent(session));
        sessions.put(DSESSION_KEY, session);

        return session;
    }

    /**
     * 为请求的应用程序创建DeploySession
     *
     * @param requests 请求部署的应用程序数组
     * @return 创建好的DeploySession
     * @throws InvalidCommandException 创建失败
     */
    public synchronized DeploySession createDeploySession(PreDeployApplicationRequest[] requests) throws InvalidCommandException {
        if (sessions.containsKey(DSESSION_KEY)) {
            logger.info("application [MULTI] deploy session is already created");
            throw new InvalidCommandException(CommandResponse.DEPLOY_SESSION_ALREADY_CREATED,
                    "application [MULTI] deploy session is already created");
        }

        DeploySession session = DeploySession.createSession(requests);
        // A failure on any request aborts the whole call before publishing or storing; files
        // already copied for earlier requests stay marked deleteOnExit. Each successful request
        // has its appRoot replaced with the path of its temporary copy.
        for (PreDeployApplicationRequest request : requests) {
            createResourceTemporaryFile(session, request.getApplicationName(), request.getResourceUrl());
            //更新请求中的存储的临时资源文件路径名称
            request.setAppRoot(session.getResourceFile(request.getApplicationName()));
        }

        publishCreatedDeploySessionEvent(new DeploymentSessionEvent(session));
        sessions.put(DSESSION_KEY, session);

        return session;
    }

    /**
     * 获取当前的DeploySession
     *
     * @param applicationName 应用程序名称
     * @return 返回查找到的DeploySession，否则返回null
     */
    public synchronized DeploySession getDeploySession(String applicationName) {
        // applicationName is not consulted; this returns the single stored session, or null when
        // none exists.
        return sessions.get(DSESSION_KEY);
    }

    /**
     * 销毁当前的DeploySession
     *
     * @param applicationName 应用程序名称
     */
    public synchronized void invalidateDeploySession(String applicationName) {
        // The session is invalidated and the destroyed event published before removal, and it is
        // removed only if isValid() reports false afterwards; otherwise it stays in the map.
        DeploySession session = sessions.get(DSESSION_KEY);
        if (session != null) {
            session.invalidate();
            // publish destroyed deploy session event
            publishDestroyedDeploySessionEvent(new DeploymentSessionEvent(session));
            if (!session.isValid()) {
                sessions.remove(DSESSION_KEY);
            }
        }
    }

    /**
     * 增加启动部署Session监听者集合中的监听者listener
     *
     * @param listener 监听者
     */
    public void addListener(DeploymentSessionListener listener) {
        // Locks the same list the publish methods hold while dispatching, so a listener added
        // during a dispatch waits until that dispatch ends.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * 线程执行，定期销毁超时的Session
     */
    @SuppressWarnings("InfiniteLoopStatement")
    @Override
    public void run() {
        // The loop never exits; an interrupt during the sleep is logged and polling continues.
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie);
            }

            final long now = System.currentTimeMillis();

            // Works on a snapshot of the keys so entries can be removed while iterating.
            String[] sessionKeys = sessions.keySet().toArray(new String[sessions.size()]);

            for (String sessionKey : sessionKeys) {
                DeploySession session = sessions.get(sessionKey);

                // Sessions not yet activated, or currently processing, are skipped on this pass
                // and rechecked 500 ms later.
                if (session != null && session.isActivated() && !session.isProcessing()) {
                    // Expires once the time since activation exceeds the timeout. With the 1800000
                    // ms default and activation at time T, the check becomes true only when now >
                    // T + 1800000, so at the first poll after that instant.
                    if (now - session.getInvalidateTimeout() > session.getActivatedTime()) {
                        session.invalidate();
                        logger.debug("publish detroyedDeployeSessionSession.");
                        publishDestroyedDeploySessionEvent(new DeploymentSessionEvent(session));
                    }
                    // This also removes sessions invalidated by other callers, provided they are
                    // activated and not processing.
                    if (!session.isValid()) {
                        sessions.remove(sessionKey);
                    }
                }
            }
        }
    }

    /**
     * 销毁所有DeploySession
     */
    public synchronized void destroy() {
        // Unlike invalidateDeploySession, each entry is removed first and then invalidated and
        // announced, so the map ends empty whatever isValid() reports.
        String[] sessionKeys = sessions.keySet().toArray(new String[sessions.size()]);

        for (String sessionKey : sessionKeys) {
            DeploySession session = sessions.remove(sessionKey);
            if (session != null) {
                session.invalidate();
                publishDestroyedDeploySessionEvent(new DeploymentSessionEvent(session));
            }
        }
    }

    /**
     * 发布销毁部署Session事件
     *
     * @param event DeploymentSessionEvent
     */
    private void publishDestroyedDeploySessionEvent(final DeploymentSessionEvent event) {
        // Each listener callback is wrapped in a Runnable and handed to the executor while the
        // list lock is held; the final local gives each Runnable its own listener.
        SimpleSyncTaskExecutor executor = SimpleSyncTaskExecutor.executor();
        synchronized (listeners) {
            Iterator<DeploymentSessionListener> defs = listeners.iterator();
            while (defs.hasNext()) {
                final DeploymentSessionListener listener = defs.next();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.destroyedDeploySession(event);
                    }
                });
            }
        }
    }

    /**
     * 发布创建部署Session事件
     *
     * @param event DeploymentSessionEvent
     */
    private void publishCreatedDeploySessionEvent(final DeploymentSessionEvent event) {
        SimpleSyncTaskExecutor executor = SimpleSyncTaskExecutor.executor();
        synchronized (listeners) {
            Iterator<DeploymentSessionListener> defs = listeners.iterator();
            while (defs.hasNext()) {
                final DeploymentSessionListener listener = defs.next();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.createdDeploySession(event);
                    }
                });
            }
        }
    }

    /**
     * 为会话session、应用程号名称applicationName、资源URL路径resourceURL创建临时资源文件
     *
     * @param session         会话
     * @param applicationName 应用程序名称
     * @param resourceURL     资源URL
     * @throws InvalidCommandException 创建失败
     */
    private void createResourceTemporaryFile(DeploySession session, String applicationName, URL resourceURL)
            throws InvalidCommandException {
        // A null session fails here, before any file is created.
        Assert.notNull(session, "session can not be null.");

        File tempFile = null;
        InputStream inStream = null;
        FileOutputStream fout = null;
        try {
            logger.debug("resource file name is {}", resourceURL.getFile());
            // The session id is the file-name prefix and .par the suffix. A prefix shorter than
            // three characters makes createTempFile throw, and the catch below reports that as an
            // invalid application format.
            tempFile = File.createTempFile(session.getSessionId(), ".par");
            final URLConnection conn = resourceURL.openConnection();
            inStream = conn.getInputStream();
            fout = new FileOutputStream(tempFile);
            byte[] record = new byte[BUFFER_SIZE];
            int bLen = 0;
            // Copies in chunks of up to 4096 bytes until read returns -1; a zero-byte read writes
            // nothing and the loop continues.
            do {
                bLen = inStream.read(record);
                if (bLen > 0) {
                    fout.write(record, 0, bLen);
                }
            } while (bLen != -1);
            // Closing here and clearing the reference means the file is complete before the
            // session records it, and the finally block does not close it a second time.
            fout.flush();
            fout.close();
            fout = null;

            if (tempFile != null) {
                // The copy is removed when the JVM exits rather than when the session ends.
                tempFile.deleteOnExit();
                session.setResourceFile(applicationName, tempFile);
            }

        } catch (Exception e) {
            logger.error("create deploy session[{}] resource file for resource[{}] is failed.",
                    session.getSessionId(), resourceURL, e);
            // Any failure, including a null URL reaching getFile() above, deletes the partial
            // file, or schedules it for exit deletion if the delete fails, and is reported as
            // INVALID_APPLICATION_FORMAT whatever the cause.
            if (tempFile != null && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
            throw new InvalidCommandException(CommandResponse.INVALID_APPLICATION_FORMAT, e.getMessage(), e);
        } finally {
            // Closes streams left open when an exception skipped the normal close; close errors
            // are ignored so they cannot replace the exception being thrown.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }
}
