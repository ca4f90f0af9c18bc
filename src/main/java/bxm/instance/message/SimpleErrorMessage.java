/*
 * Adapts a Message and an optional cause into an ErrorMessage. Every message getter forwards to
 * the wrapped Message, so values are read at call time.
 */
package bxm.instance.message;

import bxm.common.util.Assert;

import java.text.MessageFormat;

public class SimpleErrorMessage implements ErrorMessage {
	protected Message message;
	protected Throwable cause;

	/**
	 * The message must not be null; the cause may be null.
	 */
	public SimpleErrorMessage(Message message, Throwable cause) {
		Assert.notNull(message, "message can not be null.");
		this.message = message;
		this.cause = cause;
	}

	public Message getMessage() {
		return message;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

	@Override
	public String getCode() {
		return message.getCode();
	}

	@Override
	public String getType() {
		return message.getType();
	}

	@Override
	public String getTitle() {
		return message.getTitle();
	}

	@Override
	public String getBasicMessage() {
		return message.getBasicMessage();
	}

	@Override
	public String getDetailMessage() {
		return message.getDetailMessage();
	}

	@Override
	public MessageFormat getBasicMessageFormat() {
		return message.getBasicMessageFormat();
	}

	@Override
	public MessageFormat getDetailMessageFormat() {
		return message.getDetailMessageFormat();
	}
}
