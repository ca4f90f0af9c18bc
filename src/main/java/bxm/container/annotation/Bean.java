package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 인프라 성격의 Bean 객체를 컨테이너에 등록하기 위한 어노테이션입니다.
 * {@link Managed} 메타 어노테이션이 설정되어 있어 이 어노테이션이 설정된 클래스는 Managed 객체로 기능합니다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Managed
public @interface Bean {

    /**
     * 컨테이너에 등록될 bean name 을 지정합니다.
     * 
     * @return String - 컨테이너에 등록될 bean name
     */
    String value() default "";

    /**
     * 컨테이너에 등록될 bean name 을 지정합니다.
     */
    String name() default "";

    /**
     * 컨테이너에 등록될 bean 의 description 을 지정합니다.
     */
    String description() default "";
}
