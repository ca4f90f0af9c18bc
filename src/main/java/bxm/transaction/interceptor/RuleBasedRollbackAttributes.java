package bxm.transaction.interceptor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * <pre>
 * 롤백 규칙 목록으로 예외의 롤백 여부를 판단한다.
 * 예외 타입에 가장 가까운(상속 단계가 가장 적은) 규칙이 결정하며, 같은 거리면 목록 앞의 규칙이 우선한다.
 * 맞는 규칙이 없으면 RuntimeException과 Error만 롤백한다.
 * </pre>
 */
public class RuleBasedRollbackAttributes implements Serializable {

	private static final long serialVersionUID = 6042217587718826543L;

	private List<RollbackRuleAttribute> rollbackRules = new LinkedList<RollbackRuleAttribute>();

	/**
	 * The live list; a new instance gives an empty, modifiable one.
	 */
	public List<RollbackRuleAttribute> getRollbackRules() {
		return this.rollbackRules;
	}

	public void setRollbackRules(List<RollbackRuleAttribute> rollbackRules) {
		this.rollbackRules = rollbackRules;
	}

	public boolean rollbackOn(Throwable ex) {
		RollbackRuleAttribute winner = null;
		int deepest = Integer.MAX_VALUE;

		if (this.rollbackRules != null) {
			for (RollbackRuleAttribute rule : this.rollbackRules) {
				int depth = rule.getDepth(ex);
				if (depth >= 0 && depth < deepest) {
					deepest = depth;
					winner = rule;
				}
			}
		}

		if (winner == null) {
			return ex instanceof RuntimeException || ex instanceof Error;
		}
		return !(winner instanceof NoRollbackRuleAttribute);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof RuleBasedRollbackAttributes)) {
			return false;
		}
		List<RollbackRuleAttribute> otherRules = ((RuleBasedRollbackAttributes) other).rollbackRules;
		return this.rollbackRules == null ? otherRules == null : this.rollbackRules.equals(otherRules);
	}

	@Override
	public int hashCode() {
		return this.rollbackRules == null ? 0 : this.rollbackRules.hashCode();
	}

	@Override
	public String toString() {
		return "RuleBasedRollbackAttributes " + this.rollbackRules;
	}
}
