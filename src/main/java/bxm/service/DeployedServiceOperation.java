/*
 * Builds a ServiceOperation from a method's name, ASM descriptor and annotation attributes.
 * Callers then set transaction attributes, types and exposure. Each type setter also derives a
 * dependent name field.
 */
package bxm.service;

import bxm.app.DeployedResourceDefinitionScanner;
import bxm.common.util.Assert;
import bxm.common.util.SystemUtils;
import bxm.transaction.TransactionAttributes;

import java.util.Map;

import org.objectweb.asm.Type;

public class DeployedServiceOperation extends ServiceOperation {
	
	private DeployedServiceOperation() {
		this.uuid = SystemUtils.generateRandomUUID();
	}
	
	/**
	 * 从带有@BxmServiceOperation注解的方法上获取属性来构建DeployedServiceOperation
	 * @param methodName
	 * @param methodDesc
	 * @param attrs
	 * @return
	 */
	public static DeployedServiceOperation annotatedServiceOperation(String methodName, String methodDesc, Map<String, Object> attrs) {
		Assert.notNull(attrs,"attributes can not be null.");
		DeployedServiceOperation deployed = new DeployedServiceOperation();
		// The second argument is name and descriptor joined: "execute" and "(Lfoo/In;)Lfoo/Out;"
		// give "execute(Lfoo/In;)Lfoo/Out;".
		deployed.operationName = DeployedResourceDefinitionScanner.determineManagedName(attrs, methodName + methodDesc);
		deployed.methodName = methodName;
		deployed.methodDescription = methodDesc;
		return deployed;
	}
	
	public void setTransactionAttributes(TransactionAttributes transactionAttributes) {
		// Renames the passed object to operationName, so it must be non-null and is shared, not
		// copied. Any name set earlier is overwritten.
		transactionAttributes.setName(operationName);
		this.transactionAttributes = transactionAttributes;
	}
	
	public void setArgumentTypes(Type[] argumentTypes) {
		this.argumentTypes = argumentTypes;
		if(argumentTypes != null && argumentTypes.length > 0) {
			// Only the first argument's class name becomes inputTypeName. A null or empty array
			// leaves the previous value.
			this.inputTypeName = argumentTypes[0].getClassName();
		}
	}
	
	public void setReturnType(Type returnType) {
		this.returnType = returnType;
		if(returnType != null) {
			// A null returnType leaves outputTypeName unchanged.
			this.outputTypeName = returnType.getClassName();
		}
	}
	
	public void setExposed(boolean exposed) {
		this.exposed = exposed;
	}
}
