/*
 * Holds the transaction settings for one operation: propagation, isolation, timeout, read-only
 * flag, rollback and no-rollback exception classes, and a data source name. It also merges the two
 * exception lists into a single RuleBasedRollbackAttributes rule list. The constructor is private,
 * so instances come from the static factories: annotation, attribute map, defaults, or blank. The
 * rollback setters keep that rule list in step with the arrays, and rollbackOn consults it,
 * falling back to the RuntimeException/Error rule when no rule object exists.
 */
package bxm.transaction;

import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.instance.loader.support.ConfigMetadata;
import bxm.transaction.annotation.TransactionalOperation;
import bxm.transaction.interceptor.NoRollbackRuleAttribute;
import bxm.transaction.interceptor.RollbackRuleAttribute;
import bxm.transaction.interceptor.RuleBasedRollbackAttributes;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 事务属性定义
 *
 */
public class TransactionAttributes {
	
	/**
	 * Starts as a value from SystemUtils.generateRandomUUID until setName replaces it;
	 * DeployedServiceOperation sets it to the operation name. Because equals and hashCode include
	 * it, instances with identical settings stay unequal while their names differ.
	 */
	private String name = SystemUtils.generateRandomUUID();
	
	/**
	 * 事务的传播方式
	 */
	private Propagation propagation;
	
	/**
	 * 事务的隔离级别
	 */
	private Isolation isolation;
	
	/**
	 * 超时时间
	 */
	private int timeout;
	
	/**
	 * 是否只读
	 */
	private boolean readOnly;
	
	/**
	 * 指定事务需要回滚的异常类型列表
	 */
	private Class<? extends Throwable>[] rollbackFor;
	
	/**
	 * 指定事务不需要回滚的异常类型列表
	 */
	private Class<? extends Throwable>[] noRollbackFor;
	
	/**
	 * 规则型回滚属性
	 */
	private RuleBasedRollbackAttributes rollbackAttribute;
	
	/**
	 * 事务管理所对应的数据源名称
	 */
	private String tmDataSource;
	
	/**
	 * Other fields start at null, 0 or false.
	 */
	private TransactionAttributes() {
		
	}
	
	/**
	 * 基于注解的事务属性定义构建TransactionAttributes
	 * @param cfgMetadata
	 * @return
	 */
	@Deprecated
	public static TransactionAttributes annotatedTransactionAttributes(ConfigMetadata<TransactionalOperation> cfgMetadata) {
		
		Assert.notNull(cfgMetadata, "annotation config metadata can not be null.");
		
		TransactionAttributes tranAttrs = new TransactionAttributes();
		
		// Annotation array members can't be null, so unlike the map-based factory the loops below
		// need no null checks.
		TransactionalOperation meta = cfgMetadata.getSource();
		tranAttrs.propagation = meta.propagation();
		tranAttrs.isolation = meta.isolation();
		tranAttrs.timeout = meta.timeout();
		tranAttrs.readOnly = meta.readOnly();
		tranAttrs.rollbackFor = meta.rollbackFor();
		tranAttrs.noRollbackFor = meta.noRollbackFor();
		tranAttrs.tmDataSource = meta.tmDataSource();
		
		// Rollback rules go first, then no-rollback rules, each in declared order: rollbackFor {A}
		// and noRollbackFor {B} give [Rollback(A), NoRollback(B)].
		tranAttrs.rollbackAttribute = new RuleBasedRollbackAttributes();
		List<RollbackRuleAttribute> rollbackRules = new LinkedList<RollbackRuleAttribute>();
		for (Class<? extends Throwable> th : tranAttrs.rollbackFor) {
			rollbackRules.add(new  RollbackRuleAttribute(th));
		}
		for (Class<? extends Throwable> th : tranAttrs.noRollbackFor) {
			rollbackRules.add(new  NoRollbackRuleAttribute(th));
		}
		tranAttrs.rollbackAttribute.setRollbackRules(rollbackRules);
		
		return tranAttrs;
	}

	
	/**
	 * Reads each key only when its value has the expected runtime type; otherwise the field keeps
	 * its null, 0 or false default.
	 */
	public static TransactionAttributes determineTransactionAttributes(Map<String, Object> attrs) {
		
		Assert.notNull(attrs, "attribute can not be null.");
		
		TransactionAttributes tranAttrs = new TransactionAttributes();
		
		// Any enum value is accepted as long as its toString() upper-cased names a Propagation
		// constant; otherwise Enum.valueOf throws IllegalArgumentException. A String value fails
		// isEnum and is ignored.
		Object tranValue = attrs.get("propagation");
		if ( tranValue != null && tranValue.getClass().isEnum() ) {
			tranAttrs.propagation = Enum.valueOf(Propagation.class, tranValue.toString().toUpperCase());
		}
		
		tranValue = attrs.get("isolation");
		if ( tranValue != null && tranValue.getClass().isEnum() ) {
			tranAttrs.isolation = Enum.valueOf(Isolation.class, tranValue.toString().toUpperCase());
		}
		
		tranValue = attrs.get("readOnly");
		if ( tranValue != null && tranValue instanceof Boolean ) {
			tranAttrs.readOnly = (Boolean) tranValue;
		}
		
		// A Long or String timeout is ignored, leaving 0.
		tranValue = attrs.get("timeout");
		if ( tranValue != null && tranValue instanceof Integer ) {
			tranAttrs.timeout= (Integer) tranValue;
		}
		
		// Only a List is read, so an array value is ignored. Elements are not checked, and one
		// that is not a Class makes toArray throw ArrayStoreException.
		tranValue = attrs.get("rollbackFor");
		if ( tranValue != null && tranValue instanceof List ) {
			List<Class<? extends Throwable>> rollbackFors = (List<Class<? extends Throwable>>) tranValue;
			tranAttrs.rollbackFor = rollbackFors.toArray(new Class[rollbackFors.size()]);
		}
		
		tranValue = attrs.get("noRollbackFor");
		if ( tranValue != null && tranValue instanceof List ) {
			List<Class<? extends Throwable>> noRollbackFors = (List<Class<? extends Throwable>>) tranValue;
			tranAttrs.noRollbackFor = noRollbackFors.toArray(new Class[noRollbackFors.size()]);
		}
		
		// Created even when both lists are absent, so rollbackOn delegates to
		// RuleBasedRollbackAttributes instead of the RuntimeException/Error fallback.
		tranAttrs.rollbackAttribute = new RuleBasedRollbackAttributes();
		List<RollbackRuleAttribute> rollbackRules = new LinkedList<RollbackRuleAttribute>();
		if ( tranAttrs.rollbackFor != null ) {
			for (Class<? extends Throwable> th : tranAttrs.rollbackFor) {
				rollbackRules.add(new  RollbackRuleAttribute(th));
			}
		}
		if ( tranAttrs.noRollbackFor != null ) {
			for (Class<? extends Throwable> th : tranAttrs.noRollbackFor) {
				rollbackRules.add(new  NoRollbackRuleAttribute(th));
			}
		}
		tranAttrs.rollbackAttribute.setRollbackRules(rollbackRules);
		
		// Stays null when absent, whereas defaultTransactionAttributes stores an empty string.
		tranValue = attrs.get("tmDataSource");
		if ( tranValue != null && tranValue instanceof String ) {
			tranAttrs.tmDataSource = (String) tranValue;
		}
		
		return tranAttrs;
	}
	
	/**
	 * 使用默认属性构建TransactionAttributes
	 * @return
	 */
	public static TransactionAttributes defaultTransactionAttributes() {
		// The rollback arrays and rollbackAttribute stay null here, so rollbackOn uses the
		// fallback rule.
		TransactionAttributes tranAttrs = new TransactionAttributes();
		tranAttrs.propagation = Propagation.REQUIRED;
		tranAttrs.isolation = Isolation.DEFAULT;
		tranAttrs.timeout = TransactionDefinitions.TIMEOUT_DEFAULT;
		tranAttrs.readOnly = false;
		// When StringUtils.hasLength rejects the system property, the empty string is stored
		// instead of null.
		String tmDatasourceName = System.getProperty("bxm.system.tm.datasource");
		if ( StringUtils.hasLength(tmDatasourceName) ) {
			tranAttrs.tmDataSource = tmDatasourceName;
		}else {
			tranAttrs.tmDataSource = "";
		}
		return tranAttrs;
	}
	
	/**
	 * 创建一个未设置任何属性的TransactionAttributes
	 * @return
	 */
	public static TransactionAttributes instance() {
		return new TransactionAttributes();
	}
	
	/**
	 * 获取事务隔离属性
	 * @return
	 */
	public Isolation getIsolationAttribute() {
		return this.isolation;
	}
	
	/**
	 * 设置事务隔离属性
	 */
	public void setIsolationAttribute(Isolation isolation) {
		this.isolation = isolation;
	}

	/**
	 * 获取事务传播属性
	 */
	public Propagation getPropagationAttribute() {
		return this.propagation;
	}
	
	/**
	 * 设置事务传播属性
	 */
	public void setPropagationAttribute(Propagation propagation) {
		this.propagation = propagation;
	}
	
	/**
	 * 获取事务超时属性
	 */
	public int getTimeoutAttribute() {
		return this.timeout;
	}
	
	/**
	 * 设置事务超时属性
	 */
	public void setTimeoutAttribute(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * 事务是否为只读事务 
	 * @return
	 */
	public boolean isReadOnlyAttribute() {
		return this.readOnly;
	}
	
	/**
	 * 定义事务是否为只读事务
	 * @param readOnly
	 */
	public void setReadOnlyAttribute(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	
	/**
	 * 声明需要回滚事务的异常列表
	 * @return
	 */
	public Class<? extends Throwable>[] getRollbackForAttribute() {
		return this.rollbackFor;
	}
	
	/**
	 * 声明需要回滚事务的异常列表
	 */
	public void setRollbackForAttribute(Class<? extends Throwable>[] rollbackFor) {
		// Stores the array as given and rebuilds the rollback part of the rule list. Existing
		// no-rollback rules are kept, earlier rollback rules are dropped and the new ones are
		// appended: [Rollback(A), NoRollback(B)] with rollbackFor {C} becomes [NoRollback(B),
		// Rollback(C)].
		this.rollbackFor = rollbackFor;
		// After this the ternary below always takes its first branch.
		if ( this.rollbackAttribute == null ) {
			this.rollbackAttribute = new RuleBasedRollbackAttributes();
		}
		List<RollbackRuleAttribute> rollbackRules = this.rollbackAttribute != null? this.rollbackAttribute.getRollbackRules() : new LinkedList<RollbackRuleAttribute>();
		// Iterating over a copy lets the loop remove from rollbackRules without a
		// ConcurrentModificationException.
		RollbackRuleAttribute[] exists = rollbackRules.toArray(new RollbackRuleAttribute[rollbackRules.size()]);
		for (RollbackRuleAttribute rollbackRuleAttribute : exists) {
			if ( !(rollbackRuleAttribute instanceof NoRollbackRuleAttribute) ) {
				rollbackRules.remove(rollbackRuleAttribute);
			}
		}
		// rollbackFor must be non-null; null throws NullPointerException here, after the field has
		// already been assigned.
		for (Class<? extends Throwable> th : rollbackFor) {
			rollbackRules.add(new  RollbackRuleAttribute(th));
		}
		this.rollbackAttribute.setRollbackRules(rollbackRules);
	}
	
	/**
	 * 声明不需要回滚事务的异常列表
	 * @return
	 */
	public Class<? extends Throwable>[] getNoRollbackForAttribute() {
		return this.noRollbackFor;
	}
	
	/**
	 * 设置不需要回滚事务的异常列表
	 */
	public void setNoRollbackForAttribute(Class<? extends Throwable>[] noRollbackFor) {
		// Mirror of setRollbackForAttribute that keeps the rollback rules and replaces the
		// no-rollback ones: [Rollback(A), NoRollback(B)] with {D} becomes [Rollback(A),
		// NoRollback(D)]. A null array throws NullPointerException at the append loop.
		this.noRollbackFor = noRollbackFor;
		if ( this.rollbackAttribute == null ) {
			this.rollbackAttribute = new RuleBasedRollbackAttributes();
		}
		List<RollbackRuleAttribute> rollbackRules = this.rollbackAttribute != null? this.rollbackAttribute.getRollbackRules() : new LinkedList<RollbackRuleAttribute>();
		RollbackRuleAttribute[] exists = rollbackRules.toArray(new RollbackRuleAttribute[rollbackRules.size()]);
		for (RollbackRuleAttribute rollbackRuleAttribute : exists) {
			if ( rollbackRuleAttribute instanceof NoRollbackRuleAttribute ) {
				rollbackRules.remove(rollbackRuleAttribute);
			}
		}
		for (Class<? extends Throwable> th : noRollbackFor) {
			rollbackRules.add(new  NoRollbackRuleAttribute(th));
		}
		this.rollbackAttribute.setRollbackRules(rollbackRules);
	}
	
	/**
	 * 判断给定的异常类型对象是否应该触发事务回滚
	 * @param ex
	 * @return
	 */
	public boolean rollbackOn( Throwable ex ) {
		// Without a rule object, e.g. after defaultTransactionAttributes, unchecked throwables
		// roll back: IllegalStateException gives true, IOException false.
		if ( this.rollbackAttribute == null ) {
			return ex instanceof RuntimeException || ex instanceof Error;
		}else {
			return this.rollbackAttribute.rollbackOn(ex);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTmDataSource() {
		return this.tmDataSource;
	}


	public void setTmDataSource(String tmDataSource) {
		this.tmDataSource = tmDataSource;
	}


	/**
	 * Uses exactly the fields equals compares, with 1231/1237 for readOnly. Any setter changes the
	 * hash, so an instance must not be mutated while it is a key in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((isolation == null) ? 0 : isolation.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + Arrays.hashCode(noRollbackFor);
		result = prime * result
				+ ((propagation == null) ? 0 : propagation.hashCode());
		result = prime * result + (readOnly ? 1231 : 1237);
		result = prime * result
				+ ((rollbackAttribute == null) ? 0 : rollbackAttribute.hashCode());
		result = prime * result + Arrays.hashCode(rollbackFor);
		result = prime * result + timeout;
		result = prime * result
				+ ((tmDataSource == null) ? 0 : tmDataSource.hashCode());
		return result;
	}


	/**
	 * Enums are compared by identity and arrays element-wise. The getClass check makes subclass
	 * instances unequal to plain ones.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TransactionAttributes other = (TransactionAttributes) obj;
		if (isolation != other.isolation)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (!Arrays.equals(noRollbackFor, other.noRollbackFor))
			return false;
		if (propagation != other.propagation)
			return false;
		if (readOnly != other.readOnly)
			return false;
		if (rollbackAttribute == null) {
			if (other.rollbackAttribute != null)
				return false;
		} else if (!rollbackAttribute.equals(other.rollbackAttribute))
			return false;
		if (!Arrays.equals(rollbackFor, other.rollbackFor))
			return false;
		if (timeout != other.timeout)
			return false;
		if (tmDataSource == null) {
			if (other.tmDataSource != null)
				return false;
		} else if (!tmDataSource.equals(other.tmDataSource))
			return false;
		return true;
	}


	/**
	 * Nulls print as "null", and each exception array is shown in braces with indexed entries.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[TransactionAttributes:");
		buffer.append(" name: ");		buffer.append(name);
		buffer.append(" propagation: ");		buffer.append(propagation);
		buffer.append(" isolation: ");		buffer.append(isolation);
		buffer.append(" timeout: ");		buffer.append(timeout);
		buffer.append(" readOnly: ");		buffer.append(readOnly);
		
		buffer.append(" { ");
		for ( int i = 0; rollbackFor != null && i < rollbackFor.length; i++ ) {
			buffer.append(" rollbackFor[" + i + "]: ");		buffer.append(rollbackFor[i]);
		}
		buffer.append(" } ");
		
		buffer.append(" { ");
		for ( int i = 0; noRollbackFor != null && i < noRollbackFor.length; i++ ) {
			buffer.append(" noRollbackFor[" + i + "]: ");		buffer.append(noRollbackFor[i]);
		}
		buffer.append(" } ");
		
		buffer.append(" rollbackAttribute: ");		buffer.append(rollbackAttribute);
		buffer.append(" tmDataSource: ");		buffer.append(tmDataSource);
		buffer.append("]");
		return buffer.toString();
	}
	
}
