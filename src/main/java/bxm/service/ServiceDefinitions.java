/*
 * Collects the attribute keys "value" and "name" and, in AnnotatedConfig, the container's
 * annotation types and the IOmmObject type as shared constants. Each annotation is given both as a
 * Class and as its fully qualified getName() string, so callers can match either a loaded class or
 * a class-name string.
 */
package bxm.service;

import bxm.container.annotation.BxmBean;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;
import bxm.container.annotation.Managed;
import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;
import bxm.transaction.annotation.TransactionalOperation;

import java.lang.annotation.Annotation;

public interface ServiceDefinitions {
	
	/**
	 * Interface fields are implicitly public static final.
	 */
	String VALUE_ATTRIBUTE_NAME = "value";
	
	String NAME_ATTRIBUTE_NAME = "name";
	
	interface AnnotatedConfig {
		
		Class<? extends Annotation> MANAGED_OBJECT_ANNOTATION_CLASS = Managed.class;
		
		String MANAGED_OBJECT_ANNOTATION_CLASSNAME = Managed.class.getName();
		
		Class<? extends Annotation> BEAN_OBJECT_ANNOTATION_CLASS = BxmBean.class;
		
		String BEAN_OBJECT_ANNOTATION_CLASSNAME = BxmBean.class.getName();
		
		/**
		 * IOMMOBJECT_CLASS and IOMMFIELD_ANNOTATION_CLASS are the only entries with no matching
		 * name-string constant.
		 */
		Class<? extends IOmmObject> IOMMOBJECT_CLASS = IOmmObject.class;
		
		Class<? extends Annotation> IOMMFIELD_ANNOTATION_CLASS = BxmOmm_Field.class;
		
		Class<? extends Annotation> SERVICE_OBJECT_ANNOTATION_CLASS = BxmService.class;
		
		String SERVICE_OBJECT_ANNOTATION_CLASSNAME = BxmService.class.getName();
		
		Class<? extends Annotation> SERVICEOPERATION_ANNOTATION_CLASS = BxmServiceOperation.class;
		
		String SERVICEOPERATION_ANNOTATION_CLASSNAME = BxmServiceOperation.class.getName();
		
		Class<? extends Annotation> TRANSACTIONALOPERATION_ANNOTATION_CLASS = TransactionalOperation.class;
		
		String TRANSACTIONALOPERATION_ANNOTATION_CLASSNAME = TransactionalOperation.class.getName();
		
	}

}
