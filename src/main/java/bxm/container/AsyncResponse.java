/*
 * Passes the result of an asynchronous service call from the thread that runs it to the thread
 * that waits for it. The runner calls setResponse or setThrowable. A caller blocks in one of the
 * waitForResponse methods until one of them has run, then gets either the response or an
 * exception. Both sides meet on one monitor: the waiter sets waited before parking, and a setter
 * notifies only while that flag is set. Before a response is returned, afterExecution hands the
 * caller and response headers to an optional interceptor.
 */
package bxm.container;

import bxm.app.ApplicationException;
import bxm.common.ContextTrace;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.worker.Worker;
import bxm.instance.NestedCheckedException;
import bxm.instance.ServiceExecutionException;
import bxm.request.ContextHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async Service Response Class
 */
public class AsyncResponse<T> {
  private Logger logger = LoggerFactory.getLogger(AsyncResponse.class);
  /**
   * Lock for the wait/notify handshake. The waiter holds it while it checks for a result, so a
   * setter that arrives between that check and the wait blocks until wait releases the lock, and
   * then it finds waited set.
   */
  private Object monitor = new Object();
  /**
   * True only while a caller is parked or about to park; a setter clears it after its single
   * notify.
   */
  private volatile boolean waited = false;
  /**
   * Records that setResponse ran, so a null response still counts as an answer. It is volatile
   * because it is written before the setter takes the lock.
   */
  private volatile boolean responded = false;
  private T response;
  private ContextHeader responseHeader;
  private Throwable th;
  /**
   * Only the timed wait uses it, to cancel the work on timeout or interrupt; when it is null, that
   * step is skipped.
   */
  private Worker worker;
  private ServiceLinkParameter linkParam;
  private ServiceExecutorInterceptor interceptor = null;

  public AsyncResponse() {
    this(null);
  }

  public AsyncResponse(Worker worker) {
    this.worker = worker;
  }

  public void setWorker(Worker worker) {
    this.worker = worker;
  }

  public void setResponse(T response) {
    logger.debug("async service response is assigned.");
    this.response = response;
    // Set before the lock is taken, so a waiter that enters the monitor later returns at once
    // without parking.
    this.responded = true;

    synchronized (monitor) {
      if (waited) {
        monitor.notify();
        waited = false;
      }
    }
  }

  /**
   * Leaves responded false. Waiters check th before responded, so an error wins if both were set.
   */
  public void setThrowable(Throwable th) {
    logger.debug("async service throwable is assigned.");
    this.th = th;

    synchronized (monitor) {
      if (waited) {
        monitor.notify();
        waited = false;
      }
    }
  }

  public void setInterceptor(ServiceExecutorInterceptor interceptor) {
    this.interceptor = interceptor;
  }

  public void setResponseHeader(ContextHeader header) {
    this.responseHeader = header;
  }

  public void setServiceLinkParameter(ServiceLinkParameter linkParam) {
    this.linkParam = linkParam;
  }

  /**
   * Error mapping, shared with the timed variant: an ApplicationException is rethrown as is. Any
   * other throwable is wrapped in a ServiceExecutionException that carries the application,
   * service and operation from the response header, or three empty strings when no header was set.
   */
  public T waitForResponse() throws ApplicationException {
    synchronized (monitor) {
      if (th != null) {
        if (th instanceof ApplicationException)
          throw (ApplicationException) th;
        else {
          if ((responseHeader) != null) {
            throw new ServiceExecutionException(responseHeader
                .getApplication(), responseHeader.getService(), responseHeader
                .getOperation(), th.getMessage(), th);
          } else
            throw new ServiceExecutionException("", "", "", th.getMessage(), th);
        }
      }

      // This early return also calls the interceptor, as after a wait.
      if (responded) {
        return afterExecution();
      }

      try {
        logger
            .debug("async service response is not assigned. wait until async service terminated.");
        waited = true;
        // No timeout is used here. An interrupt before any result ends the wait with an exception.
        monitor.wait();
      } catch (InterruptedException e) {
        logger.warn("async service wait failed.", e);
        // Restores the interrupt flag; if a result did arrive, the method goes on and reports it
        // as usual.
        Thread.currentThread().interrupt();
        if (!responded && th == null)
          throw new ServiceExecutionException("", "", "", e.getMessage(), e);
      }

      if (th != null) {
        if (th instanceof ApplicationException)
          throw (ApplicationException) th;
        else {
          if ((responseHeader) != null) {
            throw new ServiceExecutionException(responseHeader
                .getApplication(), responseHeader.getService(), responseHeader
                .getOperation(), th.getMessage(), th);
          } else
            throw new ServiceExecutionException("", "", "", th.getMessage(), th);
        }
      }

      return afterExecution();
    }
  }

  /**
   * Same handshake as the untimed form, but Object.wait treats a timeout of 0 as no limit, and a
   * negative timeout throws IllegalArgumentException, which is not caught here.
   */
  public T waitForResponse(long timeout) throws NestedCheckedException,
      ResourceTimedOutException {
    synchronized (monitor) {
      if (th != null) {
        if (th instanceof ApplicationException)
          throw (ApplicationException) th;
        else {
          if ((responseHeader) != null) {
            throw new ServiceExecutionException(responseHeader
                .getApplication(), responseHeader.getService(), responseHeader
                .getOperation(), th.getMessage(), th);
          } else
            throw new ServiceExecutionException("", "", "", th.getMessage(), th);
        }
      }

      if (responded) {
        return afterExecution();
      }

      try {
        logger
            .debug("async service response is not assigned. wait until async service terminated.");
        waited = true;
        monitor.wait(timeout);

        // Service Exceute Timeout initiated
        if (!responded && th == null) {
          // No result arrived within the timeout, so any worker given is interrupted and stopped
          // before the caller gets ResourceTimedOutException.
          if (worker != null) {
            worker.interrupt();
            worker.stop();
          }

          throw new ResourceTimedOutException(
              "async service request is timedout.");
        }
      } catch (InterruptedException e) {
        // An interrupt before any result stops the worker and ends the wait with an exception.
        logger.warn("async service wait failed.", e);
        Thread.currentThread().interrupt();
        if (!responded && th == null) {
          if (worker != null) {
            worker.interrupt();
            worker.stop();
          }

          throw new ServiceExecutionException("", "", "", e.getMessage(), e);
        }
      }

      if (th != null) {
        if (th instanceof ApplicationException)
          throw (ApplicationException) th;
        else {
          if ((responseHeader) != null) {
            throw new ServiceExecutionException(responseHeader
                .getApplication(), responseHeader.getService(), responseHeader
                .getOperation(), th.getMessage(), th);
          } else
            throw new ServiceExecutionException("", "", "", th.getMessage(), th);
        }
      }

      return afterExecution();
    }
  }

  /**
   * Tells the interceptor that the call ended and returns the response. The current trace context
   * must be a ServiceTraceContextImpl, or this cast throws ClassCastException.
   */
  private T afterExecution() {
    ContextHeader callerHeader = ((ServiceTraceContextImpl) ContextTrace
        .getCurrentContext()).getContextHeader();

    if (interceptor != null && callerHeader != null && responseHeader != null)
      interceptor.afterExecution(callerHeader, responseHeader, linkParam);

    return this.response;
  }
}
