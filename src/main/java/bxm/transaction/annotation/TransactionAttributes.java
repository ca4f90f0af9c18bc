package bxm.transaction.annotation;

import bxm.transaction.Isolation;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionDefinitions;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 트랜잭션 상세 설정 속성을 추가할 때 사용하는 어노테이션. 서비스 오퍼레이션 어노테이션의
 * "transaction" 속성 값으로 쓰이며, 멤버는 {@link TransactionalOperation}과 같다.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TransactionAttributes {

	Propagation propagation() default Propagation.REQUIRED;

	Isolation isolation() default Isolation.DEFAULT;

	int timeout() default TransactionDefinitions.TIMEOUT_DEFAULT;

	boolean readOnly() default false;

	Class<? extends Throwable>[] rollbackFor() default {};

	Class<? extends Throwable>[] noRollbackFor() default {};

	String tmDataSource() default "";
}
