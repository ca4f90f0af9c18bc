package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DAO를 설정하는 메타 어노테이션입니다. 이 어노테이션을 다른 어노테이션 선언부에 설정함으로써 해당 어노테이션이 설정된
 * 클래스는 DAO로 설정될 수 있습니다.
 * <p>
 * DAO를 선언할 때 DataSource와 Mapper를 설정할 수 있습니다.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataAccess {

	/**
	 * DAO 가 사용할 DataSource 를 지정합니다.
	 */
	String datasource() default "";

	String mapper() default "";
}
