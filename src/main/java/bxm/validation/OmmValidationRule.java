/*
 * Holds one validation rule's settings together with the validator instance that performs its
 * check. The parameter types arrive as one comma-separated string and are stored split into an
 * array. toString leaves out the validator.
 */
package bxm.validation;

import bxm.common.util.StringUtils;

import java.util.Arrays;

/**
 * bxm/validation/OmmValidationRule.java
 */
public class OmmValidationRule {

	// 유효성검토 ID
	private String ruleId;

	// 유효성검토 명
	private String ruleName;

	// 유효성검토 클래스 명
	private String ruleClassName;

	// 유효성검토 매개변수
	private String[] ruleParam;

	// 유효성검토 메시지 ID
	private String errMsgId;

	/**
	 * Instance that performs the check; the constructor stores whatever is passed.
	 */
	private IBxmOmmValidator validator;

	// 유효값설정 초기화(생성자)
	public OmmValidationRule(String ruleId, String ruleName, String ruleClassName, String ruleParam, String errMsgId, IBxmOmmValidator validator) {
		this.ruleId = ruleId;
		this.ruleName = ruleName;
		this.ruleClassName = ruleClassName;
		this.errMsgId = errMsgId;
		this.validator = validator;
		// When StringUtils.isEmpty reports the text empty, a zero-length array is stored, so
		// getRuleParam().length is still usable.
		if (StringUtils.isEmpty(ruleParam)) {
			this.ruleParam = new String[0];
		} else {
			// "Integer,String" becomes two entries; String.split drops trailing empty entries, so
			// "Integer," gives one.
			this.ruleParam = ruleParam.split(",");
		}
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getRuleClassName() {
		return ruleClassName;
	}

	/**
	 * Returns the stored array itself, so a caller's changes alter this rule.
	 */
	public String[] getRuleParam() {
		return ruleParam;
	}

	public String getErrMsgId() {
		return errMsgId;
	}

	/**
	 * 유효성검토 클래스 인스턴스 추출
	 */
	public IBxmOmmValidator getValidator() {
		return validator;
	}

	/**
	 * 설정값을 문자열로 변환
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OmmValidationRule [ruleId=");
		builder.append(this.ruleId);
		builder.append(", ruleName=");
		builder.append(this.ruleName);
		builder.append(", ruleClassName=");
		builder.append(this.ruleClassName);
		builder.append(", ruleParam=");
		// Prints the array contents, e.g. [Integer, String], rather than the array's identity.
		builder.append(Arrays.toString(this.ruleParam));
		builder.append(", errMsgId=");
		builder.append(this.errMsgId);
		builder.append("]");
		return builder.toString();
	}
}
