package bxm.service;

import bxm.instance.ServiceOperationNotFoundException;
import bxm.instance.loader.support.TargetMethodDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * Base description of one service: its name, implementing class, operations by name, exposure
 * and the methods to be woven with transactions.
 */
public abstract class Service {

	/**
	 * 服务名称
	 */
	protected String serviceName;

	/**
	 * 服务实现类名
	 */
	protected String className;

	/**
	 * 服务操作名称 -> 服务操作
	 */
	protected Map<String, ServiceOperation> operations = new HashMap<String, ServiceOperation>();

	protected boolean exposed;

	protected boolean instrumentable;

	/**
	 * 需要织入事务的方法 -> 事务属性
	 */
	protected Map<TargetMethodDefinition, Map<String, Object>> transactionInstrumentableMethods = new HashMap<TargetMethodDefinition, Map<String, Object>>();

	public Service() {

	}

	/**
	 * 获得服务名称
	 * @return
	 */
	public String getServiceName() {
		return serviceName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public ServiceOperation lookupOperation(String operationName) throws ServiceOperationNotFoundException {
		ServiceOperation operation = operations.get(operationName);
		if (operation == null)
			throw new ServiceOperationNotFoundException(serviceName, operationName);
		return operation;
	}

	public Map<String, ServiceOperation> getOperations() {
		return operations;
	}

	/**
	 * 是否对外暴露
	 * @return
	 */
	public boolean isExposed() {
		return exposed;
	}

	public boolean isInstrumentable() {
		return instrumentable;
	}

}
