/*
 * Base unchecked exception for transaction failures, carrying an optional cause; two instances are
 * equal when their messages match and their causes are equal according to ObjectUtils.
 */
package bxm.transaction;

import bxm.common.util.ObjectUtils;
import bxm.instance.NestedRuntimeException;

/**
 * 모든 트랜잭션 예외의 베이스 클래스이다.
 * 
 * 
 */
public class TransactionException extends NestedRuntimeException {

	private static final long serialVersionUID = -5990911193238366535L;

	public TransactionException(String message) {
		this(message, null);
	}

	public TransactionException(String message, Throwable th) {
		super(message, th);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof TransactionException))
			return false;

		TransactionException other = (TransactionException) obj;
		return getMessage().equals(other.getMessage()) && ObjectUtils.equals(getCause(), other.getCause());
	}

	public int hashCode() {
		// Hashes only the message, so instances equal by message and cause always share a hash
		// code.
		return getMessage().hashCode();
	}
}
