/*
 * Holds the metadata of one service operation behind read-only getters: its name, backing method
 * name and descriptor, ASM argument and return types, input and output type names, transaction
 * attributes, description and exposure flag. Subclasses such as DeployedServiceOperation fill the
 * protected fields. The constructor gives each instance a UUID from
 * SystemUtils.generateRandomUUID. equals, hashCode and toString all cover every field, including
 * that UUID.
 */
package bxm.service;

import bxm.common.util.SystemUtils;
import bxm.transaction.TransactionAttributes;

import java.util.Arrays;

import org.objectweb.asm.Type;

public abstract class ServiceOperation {
	
	/**
	 * 服务操作的UUID
	 */
	protected String uuid;
	
	public String getUuid() {
		return uuid;
	}

	/**
	 * 服务操作名称
	 */
	protected String operationName;
	
	/**
	 * 输入参数的类型名
	 */
	protected String inputTypeName;
	
	/**
	 * 输出类型名
	 */
	protected String outputTypeName;
	
	/**
	 * 服务操作描述
	 */
	protected String description;
	
	/**
	 * service operation 对应的代码方法名
	 */
	protected String methodName;
	
	/**
	 * 方法签名信息
	 */
	protected String methodDescription;
	
	/**
	 * 事务属性
	 */
	protected TransactionAttributes transactionAttributes;
	
	/**
	 * 方法的参数类型列表
	 */
	protected Type[] argumentTypes;
	
	/**
	 * 方法返回类型
	 */
	protected Type returnType;
	
	/**
	 * Read through isExposed and set by subclasses, e.g. DeployedServiceOperation.setExposed.
	 */
	protected boolean exposed;
	
	/**
	 * Because uuid takes part in equals, two operations with identical metadata compare unequal
	 * unless their uuid strings match.
	 */
	public ServiceOperation() {
		uuid = SystemUtils.generateRandomUUID();
	}

	/**
	 * 获得服务操作名称
	 * @return
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 * 获取输入类型名
	 * @return
	 */
	public String getInputTypeName() {
		return inputTypeName;
	}

	/**
	 * 获取输出类型名
	 * @return
	 */
	public String getOutputTypeName() {
		return outputTypeName;
	}
	
	/**
	 * 获取服务操作描述
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 获取对应的代码方法名
	 * @return
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * 获取方法描述
	 * @return
	 */
	public String getMethodDescription() {
		return methodDescription;
	}

	/**
	 * 获取事务属性
	 * @return
	 */
	public TransactionAttributes getTransactionAttributes() {
		return transactionAttributes;
	}

	/**
	 * 获取参数类型列表
	 * @return
	 */
	public Type[] getArgumentTypes() {
		// Returns the stored array itself, so writing into it changes this operation's state, hash
		// and equality.
		return argumentTypes;
	}

	/**
	 * 获取方法返回类型
	 * @return
	 */
	public Type getReturnType() {
		return returnType;
	}
	
	/**
	 * 是否对外暴露
	 * @return
	 */
	public boolean isExposed() {
		return exposed;
	}
	

	/**
	 * Combines the same eleven fields that equals compares, in the 31-multiplier pattern. Arrays
	 * hash element-wise through Arrays.hashCode, and exposed uses Boolean's 1231/1237 values. The
	 * hash also changes when the referenced TransactionAttributes is mutated, e.g. renamed by
	 * setName.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(argumentTypes);
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + (exposed ? 1231 : 1237);
		result = prime * result
				+ ((inputTypeName == null) ? 0 : inputTypeName.hashCode());
		result = prime
				* result
				+ ((methodDescription == null) ? 0 : methodDescription
						.hashCode());
		result = prime * result
				+ ((methodName == null) ? 0 : methodName.hashCode());
		result = prime * result
				+ ((operationName == null) ? 0 : operationName.hashCode());
		result = prime * result
				+ ((outputTypeName == null) ? 0 : outputTypeName.hashCode());
		result = prime * result
				+ ((returnType == null) ? 0 : returnType.hashCode());
		result = prime
				* result
				+ ((transactionAttributes == null) ? 0 : transactionAttributes
						.hashCode());
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The getClass test means an operation equals only an instance of the exact same runtime
		// class. Field by field, null matches only null.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceOperation other = (ServiceOperation) obj;
		// Compares the Type arrays element by element, so two separately built arrays holding
		// equal types match.
		if (!Arrays.equals(argumentTypes, other.argumentTypes))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (exposed != other.exposed)
			return false;
		if (inputTypeName == null) {
			if (other.inputTypeName != null)
				return false;
		} else if (!inputTypeName.equals(other.inputTypeName))
			return false;
		if (methodDescription == null) {
			if (other.methodDescription != null)
				return false;
		} else if (!methodDescription.equals(other.methodDescription))
			return false;
		if (methodName == null) {
			if (other.methodName != null)
				return false;
		} else if (!methodName.equals(other.methodName))
			return false;
		if (operationName == null) {
			if (other.operationName != null)
				return false;
		} else if (!operationName.equals(other.operationName))
			return false;
		if (outputTypeName == null) {
			if (other.outputTypeName != null)
				return false;
		} else if (!outputTypeName.equals(other.outputTypeName))
			return false;
		if (returnType == null) {
			if (other.returnType != null)
				return false;
		} else if (!returnType.equals(other.returnType))
			return false;
		if (transactionAttributes == null) {
			if (other.transactionAttributes != null)
				return false;
		} else if (!transactionAttributes.equals(other.transactionAttributes))
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}
	
	

	/**
	 * Prints every field in a fixed order, and null fields print as "null". For example, two
	 * argument types give "{  argumentTypes[0]: … argumentTypes[1]: … }".
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[ServiceOperation:");
		buffer.append(" uuid: ");		buffer.append(uuid);
		buffer.append(" operationName: ");		buffer.append(operationName);
		buffer.append(" methodName: ");		buffer.append(methodName);
		buffer.append(" methodDescription: ");		buffer.append(methodDescription);
		buffer.append(" transactionAttributes: ");		buffer.append(transactionAttributes);
		buffer.append(" inputTypeName: ");		buffer.append(inputTypeName);
		
		buffer.append(" { ");
		// The null check in the loop condition prints empty braces when argumentTypes is unset.
		for ( int i = 0; argumentTypes != null && i < argumentTypes.length; i++ ) {
			buffer.append(" argumentTypes[" + i + "]: ");		buffer.append(argumentTypes[i]);
		}
		buffer.append(" } ");
		
		buffer.append(" outputTypeName: ");		buffer.append(outputTypeName);
		buffer.append(" returnType: ");		buffer.append(returnType);
		buffer.append(" description: ");		buffer.append(description);
		buffer.append(" exposed: ");		buffer.append(exposed);
		buffer.append("]");
		return buffer.toString();
	}

}
