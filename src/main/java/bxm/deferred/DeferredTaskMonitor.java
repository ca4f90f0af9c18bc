package bxm.deferred;

import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.common.util.concurrent.worker.Worker;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <p>
 * 작업중인 비동기 처리 클래스를 모니터링 하는 클래스
 * </p>
 * 
 */
public final class DeferredTaskMonitor {
	/**
	 * Weak keys: an entry vanishes once its worker or status is no longer referenced elsewhere,
	 * even without an explicit remove.
	 */
	private Map<Worker, DeferredProcessorStatus> taskMonitor = new WeakHashMap<Worker, DeferredProcessorStatus>();
	private Map<DeferredProcessorStatus, String> waitMonitor = new WeakHashMap<DeferredProcessorStatus, String>();

	/**
	 * 생성자
	 */
	DeferredTaskMonitor() {

	}

	/**
	 * <p>
	 * 주어진 비동기 처리 클래스 상태정보를 작업 정보로 등록한다.
	 * </p>
	 * 
	 * @param worker
	 *            작업 쓰레드
	 * @param status
	 *            비동기 처리 클래스 상태
	 */
	public synchronized void pushRunningTask(Worker worker, DeferredProcessorStatus status) {
		// One entry per worker; pushing again for the same worker replaces the earlier status.
		taskMonitor.put(worker, status);
	}

	/**
	 * <p>
	 * 주어진 작업 쓰레드 정보를 작업 정보에서 삭제한다.
	 * </p>
	 * 
	 * @param worker
	 *            작업 쓰레드
	 */
	public synchronized void removeRunningTask(Worker worker) {
		taskMonitor.remove(worker);
	}

	/**
	 * <p>
	 * 주어진 비동기 처리 클래스 상태정보를 작업 대기 정보로 등록한다.
	 * </p>
	 * 
	 * @param status
	 *            비동기 처리 클래스 상태
	 */
	public synchronized void pushWaitingTask(DeferredProcessorStatus status) {
		// Stores the guid read at push time; this class has no method that removes waiting
		// entries.
		waitMonitor.put(status, status.getGuid());
	}

	/**
	 * <p>
	 * 작업 대기 중인 비동기 처리 클래스의 이름 목록을 반환한다.
	 * </p>
	 * 
	 * @return 작업 대기 중인 비동기 처리 클래스의 이름 목록
	 */
	public String[] getWaitingTaskNames() {
		Set<Entry<DeferredProcessorStatus, String>> entries = null;
		// This locks this monitor, which the synchronized methods use.
		// entrySet is taken from a copy of the map, so the loop does not read the live map.
		synchronized (this) {
			entries = new java.util.HashMap<DeferredProcessorStatus, String>(waitMonitor).entrySet();
		}

		List<String> nms = new java.util.ArrayList<String>();
		for (Entry<DeferredProcessorStatus, String> entry : entries) {
			if (entry.getKey() != null && entry.getValue() != null) {
				nms.add(entry.getValue());
			}
		}

		// An empty map yields an empty array, never null.
		return nms.toArray(new String[nms.size()]);
	}

	/**
	 * <p>
	 * 작업 실행 중인 비동기 처리 클래스의 이름 목록을 반환한다.
	 * </p>
	 * 
	 * @return 작업 실행 중인 비동기 처리 클래스의 이름 목록
	 */
	public String[] getRunningTaskNames() {
		Set<Entry<Worker, DeferredProcessorStatus>> entries = null;
		synchronized (this) {
			entries = new java.util.HashMap<Worker, DeferredProcessorStatus>(taskMonitor).entrySet();
		}

		List<String> nms = new java.util.ArrayList<String>();
		for (Entry<Worker, DeferredProcessorStatus> entry : entries) {
			if (entry.getKey() != null && entry.getValue() != null) {
				nms.add(entry.getValue().getGuid());
			}
		}

		return nms.toArray(new String[nms.size()]);
	}

	/**
	 * 작업 대기 중인 비동기 처리 클래스의 상태 값 목록을 반환한다.
	 * 
	 * @return 작업 대기 중인 비동기 처리 클래스의 상태 값 목록
	 */
	public DeferredProcessorStatus[] getWaitingTaskStatus() {
		Set<Entry<DeferredProcessorStatus, String>> entries = null;
		synchronized (this) {
			entries = new java.util.HashMap<DeferredProcessorStatus, String>(waitMonitor).entrySet();
		}

		List<DeferredProcessorStatus> statuses = new java.util.ArrayList<DeferredProcessorStatus>();
		for (Entry<DeferredProcessorStatus, String> entry : entries) {
			if (entry.getKey() != null && entry.getValue() != null) {
				statuses.add(entry.getKey());
			}
		}
		
		return statuses.toArray(new DeferredProcessorStatus[statuses.size()]);
	}
	
	/**
	 * <p>
	 * 작업 실행 중인 비동기 처리 클래스 상태값의 목록을 반환한다.
	 * </p>
	 * 
	 * @return 작업 실행 중인 비동기 처리 클래스의 상태값 목록
	 */
	public DeferredProcessorStatus[] getRunningTaskStatus() {
		Set<Entry<Worker, DeferredProcessorStatus>> entries = null;
		synchronized (this) {
			entries = new java.util.HashMap<Worker, DeferredProcessorStatus>(taskMonitor).entrySet();
		}

		List<DeferredProcessorStatus> statuses = new java.util.ArrayList<DeferredProcessorStatus>();
		for (Entry<Worker, DeferredProcessorStatus> entry : entries) {
			if (entry.getKey() != null && entry.getValue() != null) {
				statuses.add(entry.getValue());
			}
		}
		
		return statuses.toArray(new DeferredProcessorStatus[statuses.size()]);
	}

	/**
	 * <p>
	 * 주어진 비동기 처리 클래스 이름과 같은 작업 클래스 정보를 작업 정보에서 삭제한다.
	 * </p>
	 * 
	 * @param targetName
	 *            비동기 처리 클래스 이름
	 * @exception ResourceNotAvailableException
	 *                <code>targetName</code> 과 같은 이름을 가지는 작업 정보를 찾을 수 없는 경우 또는 <code>targetName</code>이 이미 작업이 끝난 경우
	 */
	public synchronized void destroyNamedRunningTask(String targetName) throws ResourceNotAvailableException {
		// targetName must contain text and is compared with each status guid, not with a class
		// name.
		Assert.hasText(targetName);
		Set<Entry<Worker, DeferredProcessorStatus>> entries = taskMonitor.entrySet();

		for (Entry<Worker, DeferredProcessorStatus> entry : entries) {
			if (entry.getValue() == null)
				continue;
			String runningId = entry.getValue().getGuid();
			if (StringUtils.hasText(runningId) && runningId.equals(targetName)) {
				Worker worker = entry.getKey();
				if (worker != null) {
					// The first entry with a matching guid ends the search: its worker is stopped
					// and its entry removed.
					worker.stop();
					this.taskMonitor.remove(worker);
					return;
				} else {
					// A matching entry whose worker is null is treated as not found.
					throw new ResourceNotAvailableException(targetName);
				}
			}
		}

		// No running entry has this guid.
		throw new ResourceNotAvailableException(targetName);
	}
}
