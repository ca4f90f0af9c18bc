package bxm.validation;

import bxm.app.support.CachedIOmmFieldDescriptors;
import bxm.common.ContextTrace;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.instance.message.MessageResolver;
import bxm.instance.message.SimpleErrorMessage;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.support.IOmmFieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bxm/validation/ValidationUtils.java
 */
public class ValidationUtils {
	// 유효성 로거 설정
	public static Logger logger = LoggerFactory.getLogger(ValidationUtils.class);

	// omm 개체 전체 필드 유효성 검토
	public static void validate(IOmmObject ommObject) {
		validate(ommObject, null);
	}

	// omm 필드 유효성 검토
	public static void validate(IOmmObject ommObject, String field) {
		// 오류 상세 메시지 포맷
		String errFormat = "Field Name: [%s] Value: [%s] Params: [%s]";
		// 초기 실패 횟수
		int failCount = 0;
		// 검토 대상 필드
		Collection<IOmmFieldType> targetFields = null;
		CachedIOmmFieldDescriptors fieldDesc = new CachedIOmmFieldDescriptors();

		// Descriptors are looked up by the concrete class name of the object.
		Map<String, IOmmFieldType> fieldMap = fieldDesc.getFieldDescriptors(ommObject.getClass().getName());
		// 필드 미지정시 전체 필드 대상
		if (StringUtils.isEmpty(field)) {
			targetFields = fieldMap.values();
		} else {
			targetFields = new ArrayList<IOmmFieldType>();
			// The named field must be a key in the descriptor map.
			targetFields.add(fieldMap.get(field));
		}

		// omm 필드별 처리
		for (IOmmFieldType fieldType : targetFields) {
			// list로 객체 생성
			List<Object> targetList = new ArrayList<Object>();
			// omm필드 값 추출
			Object fieldValue = ommObject.get(fieldType.getName());
			// omm collection type이 유효한경우
			if (fieldType.getCollectionType() != null) {
				// 리스트 값이 아니면 해당 필드는 건너뛴다
				try {
					// For a collection-type field, a value that is not a List skips the whole
					// field.
					if (fieldValue == null) {
						continue;
					}
					targetList.addAll((List) fieldValue);
				} catch (ClassCastException e) {
					continue;
				}
			} else {
				// value를 설정한다
				targetList.add(fieldValue);
			}

			// 리스트 항목 순번
			int readCount = 0;
			for (Object target : targetList) {
				// 필드명을 추출하여 오류 추출
				String fieldName = null;
				// The index suffix appears only for lists with more than one element, e.g.
				// "items[0]" and "items[1]". A single element keeps the plain name.
				if (targetList.size() > 1) {
					fieldName = fieldType.getName() + "[" + readCount++ + "]";
				} else {
					fieldName = fieldType.getName();
				}

				// 필드 유형이 omm인 경우
				if (ClassUtils.isAssignableValue(IOmmObject.class, target) && target != null) {
					try {
						// validate작업 수행
						validate((IOmmObject) target);
					} catch (BxmValidatorException e) {
						// 실패시 카운트 증식
						failCount++;
					}
				} else {
					// 유효성검토 룰셋 추출
					String strRule = fieldType.getValidationRule();
					// Skips only this element, not the remaining elements of the list.
					if (StringUtils.isEmpty(strRule)) {
						// 유효성 검토 룰 적용이 필요없는 경우 처리
						continue;
					}

					// 유효성 검토 룰 분리
					String[] rules = strRule.split(";");

					// 유효성검토 기준정보들 처리
					for (String rule : rules) {
						// validaterule명을 추출한다.
						String ruleId = null;
						// 유효성검토 매개변수 생성
						List<Object> params = new ArrayList<Object>();
						// Parameters sit between the first '[' and the last ']', e.g. "len[1,10]"
						// gives id "len" and params {"1", "10"}. Rules are separated by ';'.
						int paramStartIdx = rule.indexOf("[");
						int paramEndIdx = rule.lastIndexOf("]");
						// 유효성 검토 매개변수 list 생성
						String[] strParamArr = null;
						// 매개변수가 없는 경우
						if (paramStartIdx < 0) {
							ruleId = rule;
							strParamArr = new String[] {};
						} else {
							// 룰 ID 추출
							ruleId = rule.substring(0, paramStartIdx);
						}

						// 유효성 검토 룰 조회
						OmmValidationRule validator = ValidationRuleFinder.getInstance().getValidator(LApplicationContext.getContainerDataSource(), ruleId);

						if (paramStartIdx >= 0) {
							// 유효성 검토 매개변수를 추출한다.
							String strParams = rule.substring(paramStartIdx + 1, paramEndIdx);
							strParamArr = strParams.split(",", validator.getRuleParam().length);
						}

						// 매개변수 설정
						for (int i = 0; i < strParamArr.length; i++) {
							// 유효성 검토기준 파라미터타입 및 로컬 파라미터 값 추출
							String paramType = validator.getRuleParam()[i];
							String param = strParamArr[i];

							// 파라미터타입이 Integer인 경우
							if ("Integer".equals(paramType)) {
								// Parameter types are matched by position to the rule's declared
								// types. A parameter typed "Integer" is parsed, e.g. "10" becomes
								// 10, and a non-numeric value throws NumberFormatException.
								params.add(Integer.parseInt(param));
							} else {
								params.add(param);
							}
						}

						// 유효성 검토 실패시
						if (!validator.getValidator().validate(target, params.toArray(new Object[params.size()]))) {
							logger.error("Failed to validate field name: [{}], value: [{}], RuleID: [{}]", new Object[] { fieldName, target, ruleId });
							// context header생성 및 설정
							ContextHeader cHeader = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
							// 오류 검토를 입력
							SimpleErrorMessage simpleError = new SimpleErrorMessage(MessageResolver.resolveMessage(validator.getErrMsgId(), new Object[] {}, new Object[] { String.format(errFormat, fieldName, target, params) }), null);
							// 에러정보 추가
							if (!cHeader.addMessage(simpleError)) {
								cHeader.addMessage(simpleError.getBasicMessage());
								cHeader.addDetailMessage(simpleError.getDetailMessage());
							}
							// 실패 카운터 추가한다.
							failCount++;
							// Stops at the first failing rule, so each element adds at most one
							// message.
							break;
						} else {
							// 실패가 아닌경우
							logger.debug("Success to validate field name: [{}]", new Object[] { fieldName });
						}
					}
				}
			}
		}

		// 실패 카운터가 설정된 경우
		if (failCount > 0) {
			// Thrown only after every field is checked, so the header collects all failures first.
			logger.error("Failed to validate input OMM");
			// 오류메시지 생성
			throw new BxmValidatorException("BXME70000", new Object[] {});
		}
	}

}
