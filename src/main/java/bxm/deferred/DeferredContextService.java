/*
 * Runs a background polling loop that, every rake interval, obtains a DeferredProcessor, asks it
 * for a parallel count and a batch of journal objects, and enqueues one DeferredProcessorRunner
 * per object on a bounded channel that the task manager consumes with a worker pool.
 * setFrameworkInstance with initialize true must come after the name and size setters, because it
 * builds the pool, task manager and channel from them, registers a JVM shutdown hook and starts
 * the polling thread. The task monitor, the channel and the latest batch monitor are shared by the
 * polling thread, the workers and the status methods.
 */
package bxm.deferred;

import bxm.app.Application;
import bxm.common.ContextTrace;
import bxm.common.util.concurrent.NamedExecutors;
import bxm.common.util.concurrent.channel.BoundedFifoChannelBuffer;
import bxm.common.util.concurrent.channel.ChannelOwner;
import bxm.common.util.concurrent.pool.PooledWorkerSource;
import bxm.common.util.concurrent.pool.WorkerSourceBuilder;
import bxm.common.util.concurrent.task.ChannelImpl;
import bxm.common.util.concurrent.task.TaskEventHandler;
import bxm.common.util.concurrent.task.TaskManager;
import bxm.container.ApplicationContextTrace;
import bxm.instance.FrameworkInstance;
import bxm.omm.root.IOmmObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeferredContextService implements Runnable {

	private Logger logger							= LoggerFactory.getLogger(DeferredContextService.class);

	/**
	 * When applicationName equals this value, run loads a processor class by name instead of
	 * looking up a bean in a deployed application.
	 */
	public static String DEFAULT_DEFERRED_APPLICATION_NAME			= "_BxmDeferredMain_";
	/**
	 * With this default bean name the class loaded is DEFAULT_DEFERRED_PROCESSOR_NAME; any other
	 * bean name is itself used as the class name.
	 */
	public static String DEFAULT_DEFERRED_BEAN_NAME					= "_BxmDeferredBean_";
	public static String DEFAULT_DEFERRED_PROCESSOR_NAME			= "bxm.deferred.processor.DefaultDeferredProcessor";
	
	private FrameworkInstance frameworkInstance;
	
	private String applicationName;
	private String beanName;
	
	/**
	 * Also the starting parallel count in run and the upper bound for prepare when the pool grows.
	 */
	private int maxWorkerPoolSize	= DeferredServiceExecutorDefinitions.DEFAULT_WORKER_SIZE;
	private int maxQueueSize		= DeferredServiceExecutorDefinitions.DEFAULT_QUEUE_SIZE;
	/**
	 * Milliseconds passed to Thread.sleep; the first rake waits four intervals in total, so 1000
	 * gives a first rake after 4000 ms.
	 */
	private long rakeInterval			= DeferredServiceExecutorDefinitions.DEFAULT_RAKE_INTERVAL;
	/**
	 * When true, an empty batch makes the polling thread block on this object until another thread
	 * notifies it.
	 */
	private boolean nodataWait		= false;
	
	private ShutdownMode shutdownMode	= DeferredServiceExecutorDefinitions.DEFAULT_SHUTDOWN_MODE;
	
	private PooledWorkerSource source;
	private TaskManager taskManager;
	private ChannelOwner channel;
	
	private DeferredTaskMonitor taskMonitor;
	
	/**
	 * Static, so it is shared by every service in the JVM; each shutdown hook returns at once
	 * until some service has finished initializing.
	 */
	private static boolean initialized;
	
	/**
	 * Loaded once per service from its own bean name and reused on its later cycles.
	 */
	private Class<?>	deferredClazz;
	
	public DeferredContextService() {}
	
	/**
	 * With initialize false only the instance is stored; with true the pool is named
	 * applicationName_beanName and sized maxWorkerPoolSize for both bounds, and the channel holds
	 * maxQueueSize tasks.
	 */
	public void setFrameworkInstance(FrameworkInstance instance, boolean initialize) {
		this.frameworkInstance = instance;
		
		if(initialize) {
			
			taskMonitor	= new DeferredTaskMonitor();
			
			/* Worker Pool Source */
			source	= WorkerSourceBuilder.buildWorkerPool(applicationName+"_"+beanName, maxWorkerPoolSize, maxWorkerPoolSize, DeferredProcessExceptionHandler.handler());
			
			/* Task Manager */
			taskManager	= WorkerSourceBuilder.buildConcurrentTaskManager(source);
			// Set to wait mode here; the shutdown hook switches it to immediate before draining.
			taskManager.setWait();
			
			/* Channel */
			channel	= ChannelImpl.instance(new BoundedFifoChannelBuffer(maxQueueSize));
			
			/* Start Task Manager Wit Channel Ownership */
			taskManager.start(channel);
			taskManager.onNoTask(new TaskEventHandler() {
				public void handle() {
					logger.info("DeferredContextService deferred process channel task manager closed.");
				}
			});
			
			/** Shutdown Hooking */
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					
					if(!initialized) {return;}
					
					// Stops new input with closeSink, then polls every 500 ms until no worker is
					// busy and the queue is empty, then falls through to destroy below.
					if(shutdownMode==ShutdownMode.PROCESSING_QUEUED_AND_RUNNING_TASK) {
						logger.info("current deferred process manager shutdown mode is PROCESSING_QUEUED_AND_RUNNING_TASK");
						taskManager.setImmediate();
						channel.closeSink();
						
						do {
							logger.info("queued task count is {}", channel.enqueueSize());
							logger.info("running task count is {}", source.getClientCount());
							if(source.getClientCount()==0 && channel.enqueueSize()==0) break;
							
							synchronized(this) {try{wait(500);}catch(InterruptedException ie){ie.printStackTrace();}}
						}
						while(true);
					} else if(shutdownMode==ShutdownMode.PROCESSING_RUNNING_TASK) {
						logger.info("current deferred process manager shutdown mode is PROCESSING_RUNNING_TASK");
						taskManager.setImmediate();
						// Closes the whole channel and waits only for busy workers to reach zero,
						// destroying the task manager itself and returning.
						channel.close();
						
						do {
							logger.info("queued task count is {}.", channel.enqueueSize());
							logger.info("running task counr is {}.", source.getClientCount());
							if(source.getClientCount()==0) {
								taskManager.destroy();
								logger.info("SHUTDOWN DeferredContextService.");
								break;
							}
							
							synchronized(this) {try{wait(500);}catch(InterruptedException ie){ie.printStackTrace();}}
						}
						while(true);
						
						return;
					} else if(shutdownMode==ShutdownMode.IGNORE_QUEUED_RUNNING_TASK) {
						// This mode destroys the task manager right away below, without waiting
						// for queued or running tasks.
						logger.info("current deferred process manager shutdown mode is IGNORE_QUEUED_RUNNING_TASK");
					}
					
					// Reached by the first mode after draining, by the ignore mode, and by any
					// other mode value.
					taskManager.destroy();
					logger.info("SHUTDOWN DeferredContextService.");
				}
			});
			
			// Starts the polling thread that executes run on this object, named like the pool.
			final Thread	th	= NamedExecutors.newPrivilegedThread(this, (applicationName+"_"+beanName), true);
			
			th.start();
			
			initialized	= true;
		}
	}
	
	/**
	 * Loops with no break: each cycle sleeps, rakes, and catches every Throwable so a failing
	 * cycle is logged and the next one still runs.
	 */
	public void run() {
		Long beginIdx				= null;
		
		// Parallel count last applied to the pool, starting at maxWorkerPoolSize, so the pool is
		// resized only when the processor reports a different number.
		Integer maxCount			= maxWorkerPoolSize;
		// Monitor of the latest non-empty batch; null until the first batch is enqueued.
		DeferredProcessorMonitor monitor	= null;
		
		/* 초기 3번의 간격 동안 Rake를 하지 않도록 한다. */
		try { Thread.sleep(rakeInterval*3);} catch (InterruptedException e) {logger.error(e.getMessage(), e);}
		
		while(true) {
			try { Thread.sleep(rakeInterval);} catch (InterruptedException e) {logger.error(e.getMessage(), e);}
			
			try {
				
				Application application		= null;
				DeferredProcessor dfrProc	= null;
				
				try {
					if( DEFAULT_DEFERRED_APPLICATION_NAME.equals(applicationName) ) {
						String clazzName	= DEFAULT_DEFERRED_PROCESSOR_NAME;
						
						if( !DEFAULT_DEFERRED_BEAN_NAME.equals(beanName) )	clazzName	= beanName;
						
						if(deferredClazz==null)	deferredClazz	= Thread.currentThread().getContextClassLoader().loadClass(clazzName);
						
						// A fresh processor object is created on every cycle from the cached
						// class.
						dfrProc			= (DeferredProcessor) deferredClazz.newInstance();
					} else {
						// Any lookup failure here is only logged, leaving dfrProc null so the
						// first call below throws and the cycle is reported as failed.
						application		= frameworkInstance.lookupDeployedApplication(applicationName);
						dfrProc			= (DeferredProcessor) application.getLightweightApplicationContext().getBean(beanName);
					}
				} catch(Exception e) {logger.warn(e.getMessage(), e);}
				
				/* Deferred Service 호출 부분 */
				List<IOmmObject> dataSet	= null;
				
				try {
					
					// Makes the application current for this thread while the processor is
					// queried; the outer finally removes it.
					ApplicationContextTrace.setCurrentApplication(application);
					
					// The batch starts one past the returned value: with the abstract default of 1
					// the begin index is 2.
					beginIdx		= dfrProc.getInitialRangeBeginIndex( frameworkInstance.getNodeName(),frameworkInstance.getContainerName(),frameworkInstance.getContextName(),applicationName, beanName);beginIdx++;
					
					/* 동시에 처리해야할 deferred task count */
					final Integer mcount	= dfrProc.getDeferredServiceParallelCount( frameworkInstance.getNodeName(),frameworkInstance.getContainerName(),frameworkInstance.getContextName(),applicationName, beanName);
					// A null count keeps the current pool settings.
					if(mcount!=null && mcount.intValue()!=maxCount.intValue()) {
						
						logger.debug("parallel deferred processing count will be changed to {}", mcount);
						
						/* 동작중인 deferred task 가 있으면 완료 대기 후 설정한다. */
						if(monitor!=null) {
							// If tasks of the latest batch are still running, waits until release
							// brings the monitor's count to zero and notifies.
							synchronized(monitor) {
								if(monitor.getCurrentTasks()>0) {
									monitor.wait();
								}

								/* 새로운 maxcount가 prepareed count 보다 큰 경우 */
								if(maxCount<mcount) {
									// With maxWorkerPoolSize 10 and a new count of 15, prepare
									// gets 10 while setMaxClients gets 15; shrinking to 4 calls
									// retain(4) and setMaxClients(4).
									source.prepare( mcount > maxWorkerPoolSize ? maxWorkerPoolSize : mcount );
								} else {
									source.retain(mcount);
								}
								source.setMaxClients(mcount);
								maxCount	= mcount;
							}
						} else { /* 처음 한번만 실행된다. */
							/* 새로운 maxcount가 prepareed count 보다 큰 경우 */
							if(maxCount<mcount) {
								// Same resizing as above, without waiting, since no batch has been
								// enqueued yet.
								source.prepare( mcount > maxWorkerPoolSize ? maxWorkerPoolSize : mcount );
							} else {
								source.retain(mcount);
							}
							source.setMaxClients(mcount);
							maxCount	= mcount;
							
						}
					}
					
					// Passes maxQueueSize as the count, matching the capacity of the bounded
					// channel.
					dataSet						= dfrProc.getDataSetToProcess( frameworkInstance.getNodeName(),frameworkInstance.getContainerName(),frameworkInstance.getContextName(),applicationName, beanName, beginIdx, getMaxQueueSize());					
				} catch(Exception e) {
					throw	e;
				} finally {
					// Removes the thread's local context whether the processor calls succeed or
					// throw.
					ContextTrace.removeLocalContext();
				}
				
				logger.debug("dataset size to enqueue is {}.", dataSet!=null?dataSet.size():0);
				if(dataSet!=null && dataSet.size()>0) {
					// The new monitor starts at the batch size and is handed to every runner of
					// this batch; a later resize waits on it.
					monitor						= new DeferredProcessorMonitor(dataSet.size());
					
					for(IOmmObject dfrData : dataSet) {
						// Every runner of a batch shares the same processor object and application
						// and carries one journal object.
						DeferredProcessorRunner runner	= new DeferredProcessorRunner(taskMonitor, monitor, frameworkInstance, application, applicationName, beanName, dfrProc, dfrData);
						logger.debug("produce runner [{}].", runner);
						channel.produce(runner);
					}
					
					/* for gc */
					dfrProc						= null;
					application					= null;
				} else {
					
					/* for gc */
					dfrProc						= null;
					application					= null;
					
					if(nodataWait) {
						synchronized(this){wait();}
					}
				}
			}catch(Throwable th) { 
				logger.warn(th.getMessage(), th);
				logger.warn("deferredService [{}]/[{}] invocation is failed. [{}]", new Object[]{applicationName, beanName, th.getMessage()});
			} finally {
				// Runs even when the cycle failed, so no application carries into the next cycle.
				ApplicationContextTrace.removeCurrentApplication();
			}
		}
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public int getMaxWorkerPoolSize() {
		return maxWorkerPoolSize;
	}

	public void setMaxWorkerPoolSize(int maxWorkerPoolSize) {
		this.maxWorkerPoolSize = maxWorkerPoolSize;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public long getRakeInterval() {
		return rakeInterval;
	}

	public void setRakeInterval(long rakeInterval) {
		this.rakeInterval = rakeInterval;
	}

	public boolean isNodataWait() {
		return nodataWait;
	}

	public void setNodataWait(boolean nodataWait) {
		this.nodataWait = nodataWait;
	}

	public ShutdownMode getShutdownMode() {
		return shutdownMode;
	}

	public void setShutdownMode(ShutdownMode shutdownMode) {
		this.shutdownMode = shutdownMode;
	}
	
	/**
	 * The status methods read the task monitor, which is created only when setFrameworkInstance
	 * runs with initialize true.
	 */
	public DeferredProcessorStatus[] getWaitingTaskStatus() {
		return taskMonitor.getWaitingTaskStatus();
	}
	
	public void destroyNamedRunningTask(String targetName) {
		taskMonitor.destroyNamedRunningTask(targetName);
	}
	
	public String[] getRunningTaskNames() {
		return taskMonitor.getRunningTaskNames();
	}
	
	public 	DeferredProcessorStatus[]	getRunningTaskStatus() {
		return taskMonitor.getRunningTaskStatus();
	}
	
	public DeferredProcessorStatus[]	getQueuingTaskStatus() {
		List<DeferredProcessorStatus>	statList	= new ArrayList<DeferredProcessorStatus>();
		
		// The casts rely on the channel being the ChannelImpl built in setFrameworkInstance and on
		// every buffered task being a DeferredProcessorRunner, the only type run produces.
		Object[]	tasks							= ((ChannelImpl)channel).getBufferedTasks();
		DeferredProcessorRunner runner		= null;
		
		for(Object task : tasks) {
			runner	= (DeferredProcessorRunner) task;
			
			statList.add(runner.getDeferredProcessorStatus());
		}
		
		return statList.toArray(new DeferredProcessorStatus[statList.size()]);
	}
}
