/*
 * Groups shared constants for data access configuration: integer executor codes matching the
 * values carried by the ExecutorType enum, and the attribute names datasource and mapper used by
 * the DataAccess and BxmDataAccess annotations. It also holds those annotations' classes and class
 * names, so they can be looked up by type or by name.
 */
package bxm.container.das;

import bxm.container.annotation.BxmDataAccess;
import bxm.container.annotation.DataAccess;

import java.lang.annotation.Annotation;

public interface DataAccessDefinitions {


	public static interface ExecutorType {
		/**
		 * 특정한 행동이 존재하지 않는 간단한 executor이다.
		 */
		static final int SIMPLE = 0;
		/**
		 * statement를 재사용하는 executor이다.
		 */
		static final int REUSE = 1;
		/**
		 * JDBC 배치 업데이트 executor이다.
		 */
		static final int BATCH = 2;	
		static final int CONNECTED_BATCH = 3;		
	}
	
	static final String DATASORUCE_ATTRIBUTE_NAME = "datasource";
	static final String MAPPER_ATTRIBUTE_NAME = "mapper";	
	public static interface AnnotatedConfig{
		static final Class<? extends Annotation> DATAACCESS_OBJECT_METAANNOTATION_CLASS = DataAccess.class;
		static final String DATAACCESS_OBJECT_METAANNOTATION_CLASSNAME =  DataAccess.class.getName();
		static final Class<? extends Annotation> DATAACCESS_OBJECT_ANNOTATION_CLASS = BxmDataAccess.class;
		static final String DATAACCESS_OBJECT_ANNOTATION_CLASSNAME = BxmDataAccess.class.getName();		
	}
}
