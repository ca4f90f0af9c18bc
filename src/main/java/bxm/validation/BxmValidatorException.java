package bxm.validation;

import bxm.instance.message.Message;
import bxm.instance.message.MessageResolver;
import bxm.instance.message.SimpleErrorMessage;

/**
 * bxm/validation/BxmValidatorException.java
 */
public class BxmValidatorException extends RuntimeException {
	// serial id 설정
	private static final long serialVersionUID = 7714119640893842045L;

	// error message 코드 ID
	private String messageCode;

	// 기본 메시지 인자
	private Object[] bascArgs;

	// 상세 메시지 인자
	private Object[] dtlArgs;

	// 오류 메시지 버퍼
	private Message resolvedMessage;

	// 오류메시지 생성자
	public BxmValidatorException(String messageCode, Object[] args) {
		// The raw code goes to the superclass, but getMessage() prefers the resolved text.
		super(messageCode);
		this.messageCode = messageCode;
		this.bascArgs = args;
		this.dtlArgs = null;
		// message 생성
		resolveMessage();
	}

	// 오류메시지 생성자
	public BxmValidatorException(String messageCode, Object[] args, Object[] dtlArgs) {
		super(messageCode);
		this.messageCode = messageCode;
		this.bascArgs = args;
		this.dtlArgs = dtlArgs;
		// message 생성
		resolveMessage();
	}

	// 오류메시지 생성자
	public BxmValidatorException(String messageCode, Object[] args, Object[] dtlArgs, Throwable th) {
		super(messageCode, th);
		this.messageCode = messageCode;
		this.bascArgs = args;
		this.dtlArgs = dtlArgs;
		// message 생성
		resolveMessage();
	}

	// 오류메시지 생성자
	public BxmValidatorException(String messageCode, Object[] args, Throwable th) {
		// Same as the four-argument form, with no detail arguments.
		this(messageCode, args, null, th);
	}

	// error msg 추출
	public String getMessageCode() {
		return messageCode;
	}

	// 오류 메시지 추출
	public Message getResolvedMessage() {
		return resolvedMessage;
	}

	// 오류 메시지 추출
	@Override
	public String getMessage() {
		// Falls back to the code only when no message was resolved.
		return resolvedMessage != null ? resolvedMessage.getBasicMessage() : messageCode;
	}

	// 오류메시지 변환작업
	private void resolveMessage() {
		// Resolution runs inside every constructor, so an exception thrown by MessageResolver
		// surfaces from the constructor instead of this exception.
		this.resolvedMessage = new SimpleErrorMessage(MessageResolver.resolveMessage(messageCode, bascArgs, dtlArgs), this);
	}
}
