package bxm.validation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bxm/validation/ValidationRuleFinder.java
 */
public class ValidationRuleFinder {
	// ValidationFinder에 대한 로거 생성
	private Logger logger = LoggerFactory.getLogger(ValidationRuleFinder.class);
	// 유효성저장 map
	private Map<String, OmmValidationRule> cachedValidators = Collections.synchronizedMap(new HashMap<String, OmmValidationRule>());
	// 유효성 검토 룰 조회 SQL
	private final String SELECT_VALIDATION_RULE = new StringBuilder("Select VALID_RULE_ID as validRuleId, VALID_RULE_NM as validRuleNm").append(", VALID_RULE_CLASS_NM as validRuleClassNm")
			.append(", VALID_RULE_PARAM as validRuleParam, ERR_MSG_ID as errMsgId").append(" from BXM_OMM_VALIDATOR Where VALID_RULE_ID = ?").toString();
	private static ValidationRuleFinder instance;

	/**
	 * 싱글톤 생성자
	 */
	private ValidationRuleFinder() {
		// do nothing
	}

	/**
	 * instace 설정
	 * 
	 * @return ValidationRulerFinder instance
	 */
	public static synchronized ValidationRuleFinder getInstance() {
		if (instance == null) {
			instance = new ValidationRuleFinder();
		}
		return instance;
	}

	/**
	 * 유효성 검토기준 조회 (캐시 우선)
	 * 
	 * @param dataSource
	 * @param ruleId
	 * @return Validation Rule
	 */
	public OmmValidationRule getValidator(DataSource dataSource, String ruleId) {
		// ommValidationRule변수 생성
		OmmValidationRule validator;

		// A null result is stored as well, but get() returns null for it, so the next call queries
		// the database again.
		validator = cachedValidators.get(ruleId);
		if (validator == null) {
			logger.debug("Can not find the validator instance in cache. Continue searching from the DB.");
			// Returns null when no row matches or when any step fails, including loading the
			// validator class.
			validator = getValidationRule(dataSource, ruleId);
			cachedValidators.put(ruleId, validator);
		}
		return validator;
	}

	/**
	 * DB에서 유효성 검토기준 조회
	 * 
	 * @param dataSource
	 * @param ruleId
	 * @return Requested OmmValidationRule from DB
	 */
	private OmmValidationRule getValidationRule(DataSource dataSource, String ruleId) {
		// 변수선언: jdbc객체, jdbc용 명령문, 결과검색객체 
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		OmmValidationRule validationRule = null;
		// sql구문 오류발생을 대비하여 try 실행
		try {
			// jdbc객체 설정
			con = dataSource.getConnection();
			// The rule id is bound as a parameter, not concatenated into the SQL.
			pstmt = con.prepareStatement(SELECT_VALIDATION_RULE);
			pstmt.setString(1, ruleId);
			// query 수행
			rs = pstmt.executeQuery();

			// 조회 결과가 있으면
			if (rs.next()) {
				// ommvalidation rule을 추출한다.
				String validRuleId = rs.getString("validRuleId");
				// JDBC matches column labels case-insensitively, so this finds the validRuleNm
				// alias.
				String validRuleNm = rs.getString("validRuleNM");
				String validRuleClassNm = rs.getString("validRuleClassNm");
				String validRuleParam = rs.getString("validRuleParam");
				String errMsgId = rs.getString("errMsgId");

				// 유효성 검토 룰 생성
				validationRule = new OmmValidationRule(validRuleId, validRuleNm, validRuleClassNm, validRuleParam, errMsgId, getValidatorInstance(validRuleClassNm));
			}
		} catch (Exception e) {
			// 오류 발생시
			logger.error("Failed to get validation rule info.", e);
		} finally {
			// jdbc 자원을 해제한다
			if (rs != null) {
				// Each close has its own try, so a failure closing one resource still lets the
				// statement and connection close.
				try {
					rs.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}

		return validationRule;
	}

	/**
	 * 유효성 검토 클래스 인스턴스 생성
	 * 
	 * @param validatorClassName
	 * @return IBxmOmmValidator
	 */
	private IBxmOmmValidator getValidatorInstance(String validatorClassName) throws Exception {
		// Loaded through the thread context class loader. The class must implement
		// IBxmOmmValidator, or the call fails when it is used.
		@SuppressWarnings("unchecked")
		Class<IBxmOmmValidator> clazz = (Class<IBxmOmmValidator>) Thread.currentThread().getContextClassLoader().loadClass(validatorClassName);
		// Needs an accessible no-argument constructor. Any exception here is caught by the
		// caller's catch block and turns into a null rule.
		return clazz.newInstance();
	}
}
