package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BxmService의 Operation을 설정할 때 사용하는 어노테이션입니다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Managed
public @interface BxmServiceOperation {

	/**
	 * operation 의 이름을 지정합니다.
	 */
	String value() default "";
	
	/**
	 * operation 의 이름을 지정합니다.
	 */
	String name() default "";

	/**
	 * Description을 직접 설정합니다.
	 */
	String description() default "";
	
}
