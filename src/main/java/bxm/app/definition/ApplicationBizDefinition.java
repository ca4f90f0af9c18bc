/*
 * Publishes the BizCategory annotation both as a class object and as its class name, plus integer
 * severity ranks with matching labels in a nested interface that holds the same values as the
 * Severity enum.
 */
package bxm.app.definition;

import bxm.app.annotation.BizCategory;

import java.lang.annotation.Annotation;

public interface ApplicationBizDefinition {
	public static final Class<? extends Annotation> APPLICATION_BIZCATEGORY_ANNOTATION_CLASS = BizCategory.class;
	public static final String APPLICATION_BIZCATEGORY_ANNOTATION_CLASSNAME = BizCategory.class.getName();
	
	public interface Severity {
		/**
		 * Ranks step by 100 from LOW to CRITICAL, so a larger number is more severe.
		 */
		public static final int CRITICAL = 400;
		public static final int HIGH = 300;
		public static final int MEDIUM = 200;
		public static final int LOW = 100;
		
		public static final String CRITICAL_SEVERITY = "CRITICAL";
		public static final String HIGH_SEVERITY = "HIGH";
		public static final String MEDIUM_SEVERITY = "MEDIUM";
		public static final String LOW_SEVERITY = "LOW";
	}
}
