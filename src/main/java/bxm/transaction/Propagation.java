package bxm.transaction;

/**
 * 트랜잭션 전파 속성. 순서는 {@link TransactionDefinitions.Propagation}의 코드(0..6)와 같다.
 * Constants have no bodies, so getClass().isEnum() holds for each of them.
 */
public enum Propagation {

	REQUIRED,

	SUPPORTS,

	MANDATORY,

	REQUIRES_NEW,

	NOT_SUPPORTED,

	NEVER,

	NESTED
}
