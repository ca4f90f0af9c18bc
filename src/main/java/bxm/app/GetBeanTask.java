/*
 * Holds one request for a bean: the owning application, a task kind, the bean name, the required
 * type and the constructor arguments, stamped with the time it was created.
 */
package bxm.app;

import java.util.Arrays;

/**
 * bean 조회 요청 정보를 담는 task
 */
public class GetBeanTask {
	
	/**
	 * These are the values for the task field. Nothing here checks that task holds one of them.
	 */
	public static final int SERVICE_TASK = 1;
	public static final int DEPLOYER_TASK = 2;
	
	public String application;
	public long reqTime;
	public int task;
	public String beanName;
	public Class<?> requiredType;
	public Object[] args;
	
	public GetBeanTask(String application, int task, String beanName, Class<?> requiredType,
			Object[] args) {
		
		super();
		this.application = application;
		// The request time is taken at construction, not supplied by the caller.
		this.reqTime = System.currentTimeMillis();
		this.task = task;
		this.beanName = beanName;
		this.requiredType = requiredType;
		this.args = args;
	}

	@Override
	public String toString() {
		return "GetBeanTask [application=" + this.application + ", reqTime=" + this.reqTime + ", task=" + this.task
				+ ", beanName=" + this.beanName + ", requiredType=" + this.requiredType + ", args="
				+ Arrays.toString(this.args) + "]";
	}
}
