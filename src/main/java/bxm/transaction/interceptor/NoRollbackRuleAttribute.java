package bxm.transaction.interceptor;

/**
 * 주어진 예외 타입(및 그 하위 타입)에 대해 롤백하지 않는 규칙.
 */
public class NoRollbackRuleAttribute extends RollbackRuleAttribute {

	private static final long serialVersionUID = 3187648163472313370L;

	public NoRollbackRuleAttribute(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	@Override
	public String toString() {
		return "No" + super.toString();
	}
}
