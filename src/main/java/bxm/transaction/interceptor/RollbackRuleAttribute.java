package bxm.transaction.interceptor;

import java.io.Serializable;

/**
 * 주어진 예외 타입(및 그 하위 타입)에 대해 롤백하는 규칙.
 */
public class RollbackRuleAttribute implements Serializable {

	private static final long serialVersionUID = -1683125004802040475L;

	private final String exceptionName;

	public RollbackRuleAttribute(Class<? extends Throwable> clazz) {
		if (clazz == null || !Throwable.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException("Cannot construct rollback rule from [" + (clazz != null ? clazz.getName() : null) + "]: it's not a Throwable");
		}
		this.exceptionName = clazz.getName();
	}

	/**
	 * Superclass steps from the exception's class up to the rule's type; -1 when the exception
	 * is not of that type.
	 */
	public int getDepth(Throwable ex) {
		int depth = 0;
		for (Class<?> exceptionClass = ex.getClass(); exceptionClass != null; exceptionClass = exceptionClass.getSuperclass()) {
			if (exceptionClass.getName().equals(this.exceptionName)) {
				return depth;
			}
			depth++;
		}
		return -1;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		return this.exceptionName.equals(((RollbackRuleAttribute) other).exceptionName);
	}

	@Override
	public int hashCode() {
		return this.exceptionName.hashCode();
	}

	@Override
	public String toString() {
		return "RollbackRuleAttribute with pattern [" + this.exceptionName + "]";
	}
}
