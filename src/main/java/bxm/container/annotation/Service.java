package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 서비스를 컨테이너에 등록하기 위한 어노테이션입니다.
 * {@link Managed} 메타 어노테이션이 설정되어 있어 이 어노테이션이 설정된 클래스는 Managed 객체로 기능합니다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Managed
public @interface Service {

	/**
	 * 컨테이너에 등록될 service name 을 지정합니다.
	 * 
	 * @return String - 컨테이너에 등록될 bean name
	 */
	String value() default "";

	/**
	 * 컨테이너에 등록될 service name 을 지정합니다.
	 */
	String name() default "";

	/**
	 * Description을 직접 설정합니다.
	 */
	String description() default "";

}
