package bxm.deferred;

import bxm.common.util.SystemUtils;
import bxm.common.util.concurrent.worker.Worker;

/**
 * <p>
 * 비동기 처리 클래스 하나의 실행 상태
 * </p>
 * Each status gets its own random guid, the identifier used to stop a running task. Equality is
 * identity, so a status can be a weak map key.
 */
public class DeferredProcessorStatus {

	private final String guid;
	private final String name;
	private final String beanName;
	private volatile long startTime;
	private volatile long endTime;

	/**
	 * @param name
	 *            애플리케이션 이름, 애플리케이션이 없으면 비동기 서비스 이름
	 * @param beanName
	 *            비동기 처리 bean 이름
	 */
	public DeferredProcessorStatus(String name, String beanName) {
		this.guid = SystemUtils.generateRandomUUID();
		this.name = name;
		this.beanName = beanName;
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Returns the worker running the current thread, or null when the current thread is not a
	 * worker. Called from the task itself, on its worker thread.
	 */
	public Worker getWorker() {
		Object current = Thread.currentThread();
		return (current instanceof Worker) ? (Worker) current : null;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeferredProcessorStatus [guid=");
		builder.append(guid);
		builder.append(", name=");
		builder.append(name);
		builder.append(", beanName=");
		builder.append(beanName);
		builder.append(", startTime=");
		builder.append(startTime);
		builder.append(", endTime=");
		builder.append(endTime);
		builder.append("]");
		return builder.toString();
	}

}
