package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 클래스에 설정함으로써 어노테이션들을 Managed(관리되는 객체)로써 기능할 수 있게 해주는 메타 어노테이션입니다. 해당 어노테이션을 다른
 * 어노테이션 선언부에 설정함으로써 해당 어노테이션이 설정된 클래스는 Managed로써 기능하게 됩니다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Managed {
}
