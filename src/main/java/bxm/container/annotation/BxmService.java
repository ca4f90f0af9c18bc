package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BXM Service를 설정할 때 사용하는 어노테이션입니다.
 * {@link Managed} 메타 어노테이션이 설정되어 있어 이 어노테이션이 설정된 클래스는 Managed 객체로 기능합니다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Managed
public @interface BxmService {

	/**
	 * 컨테이너에 등록할 Service 객체의 id를 지정합니다.
	 * 
	 * @return String - 컨테이너에 등록될 bean id
	 */
	String value() default "";
	
	String name() default "";

	/**
	 * Description을 직접 설정합니다.
	 */
	String description() default "";
}
