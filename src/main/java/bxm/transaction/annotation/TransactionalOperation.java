package bxm.transaction.annotation;

import bxm.transaction.Isolation;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionDefinitions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 메소드를 트랜잭션 상에서 실행하도록 지정하는 어노테이션.
 * 지정된 메소드는 로딩시 트랜잭션 처리 코드가 삽입된다.
 * </pre>
 * Every member has a default, since the weaver reads all of them.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransactionalOperation {

	Propagation propagation() default Propagation.REQUIRED;

	Isolation isolation() default Isolation.DEFAULT;

	/**
	 * Seconds; -1 keeps the resource's default.
	 */
	int timeout() default TransactionDefinitions.TIMEOUT_DEFAULT;

	boolean readOnly() default false;

	Class<? extends Throwable>[] rollbackFor() default {};

	Class<? extends Throwable>[] noRollbackFor() default {};

	/**
	 * Name of the application data source whose local transaction manager is used; empty for JTA.
	 */
	String tmDataSource() default "";
}
