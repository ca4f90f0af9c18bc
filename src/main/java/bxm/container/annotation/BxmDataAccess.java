package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BXM에서 DAO 클래스를 설정할 때 사용하는 어노테이션입니다.
 * <p>
 * {@link DataAccess} 메타 어노테이션이 설정되어 있으며, datasource 와 mapper 를 반드시 지정해야 합니다.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@DataAccess
public @interface BxmDataAccess {
	
	String datasource();
	
	// DAO 가 사용할 Mapper 를 지정합니다.
	String mapper();

}
