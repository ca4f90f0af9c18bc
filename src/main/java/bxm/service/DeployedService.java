/*
 * Describes one deployed service class, built from the attributes of its service annotation, and
 * holds its named operations and a transaction attribute map for each target method. The
 * constructor is private, so instances come from annotatedService. Callers then fill in
 * operations, exposure, the instrumentation flag and the transactional methods through the
 * mutators.
 */
package bxm.service;

import bxm.app.DeployedResourceDefinitionScanner;
import bxm.common.util.Assert;
import bxm.instance.loader.support.TargetMethodDefinition;

import java.util.Map;

public class DeployedService extends Service {
	
	private DeployedService() {
		
	}
	
	/**
	 * 注册服务操作
	 * @param operationName
	 * @param serviceOp
	 */
	public void registerOperation(String operationName, ServiceOperation serviceOp) {
		operations.put(operationName, serviceOp);
	}
	
	public void setExposed(boolean exposed) {
		this.exposed = exposed;
	}
	
	public void setInstrumentable(boolean instrumentable) {
		this.instrumentable = instrumentable;
	}
	
	public void addTransactionInstrumentableMethod(TargetMethodDefinition targetMethod, Map<String,Object> tranAttrsMap) {
		transactionInstrumentableMethods.put(targetMethod, tranAttrsMap);
	}
	
	/**
	 * Returns the stored map itself, so changes made by callers show up in this service.
	 */
	public Map<TargetMethodDefinition, Map<String, Object>> getTransactionInstrumentableMethods() {
		return transactionInstrumentableMethods;
	}
	
	/**
	 * 从标注有@BxmService的service类上声明属性构建DeployedService
	 * @param className
	 * @param attrs
	 * @return
	 */
	public static DeployedService annotatedService(String className, Map<String, Object> attrs) {
		// className must pass Assert.hasText. The service name is then resolved by
		// DeployedResourceDefinitionScanner.determineManagedName from attrs and className.
		Assert.hasText(className,  "className can not be null or empty");
		DeployedService service = new DeployedService();
		service.className = className;
		service.serviceName = DeployedResourceDefinitionScanner.determineManagedName(attrs, className);
		return service;
	}

}
