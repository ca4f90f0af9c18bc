package bxm.omm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes one field of a message object: its place in a fixed-length record and the rules
 * that apply to its value.
 * <p>
 * The fixed-length marshaller reads it at run time through reflection; the ASM field scan reads
 * it from the class bytes, where only explicitly written values are visible, so every attribute
 * has a default that the scan assumes as well.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BxmOmm_Field {

	/** @return how the field refers to its type, e.g. "reference" */
	String referenceType() default "";

	/** @return human readable description */
	String description() default "";

	/** @return kind of format given in {@link #format()} */
	String formatType() default "";

	/** @return output pattern of formatted values, e.g. "yyyyMMdd" for dates */
	String format() default "";

	/** @return "left" or "right": the side the value is aligned to; the padding goes to the other side */
	String align() default "";

	/** @return width of the field in bytes */
	int length() default 0;

	/** @return number of fraction digits of a decimal number */
	int decimal() default 0;

	/** @return name of the sibling field that holds the repeat count of a list field */
	String arrayReference() default "";

	/** @return padding character; empty means a space, or '0' for right-aligned numbers */
	String fill() default "";

	/** @return encryption marker */
	String encrypt() default "";

	/** @return validation rules, separated by ';', e.g. "len[1,10];email" */
	String validationRule() default "";
}
