package bxm.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Dtoのプロパティ情報を表すアノテーションです。
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DtoFields {
	/**
	 * @return バリデーションルールID
	 */
	String validationRule() default "";
}
