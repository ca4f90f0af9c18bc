package bxm.transaction;

import bxm.transaction.annotation.TransactionalOperation;

public interface TransactionDefinitions {

	// 어노테이션 기반 트랜잭션 구성 ------>
	/**
	 * Transaction 처리를 정의하고 있는 어노테이션
	 */
	public static final String TRANSACTION_ANNOTATION_CLASSNAME = TransactionalOperation.class.getName();

	/**
	 * 트랜잭션 상세 설정 속성을 추가할 때 사용하는 어노테이션.
	 */
	public static final String TRANSACTION_ATTRIBUTE_ANNOTATION_CLASSNAME = bxm.transaction.annotation.TransactionAttributes.class.getName();
	public static final String TRANSACTION_ATTRIBUTE_ATTRIBUTENAME = "transaction";

	/**
	 * {@link TransactionAttributes}의 속성을 정의한다.
	 * 
	 */
	public interface AnnotatedConfig {

		/**
		 * String names of the annotation members, one constant per member.
		 */
		public interface TransactionAttributes {
			static final String PROPAGATION_ATTRIBUTE_NAME = "propagation";
			static final String ISOLATION_ATTRIBUTE_NAME = "isolation";
			static final String TIMEOUT_ATTRIBUTE_NAME = "timeout";
			static final String READONLY_ATTRIBUTE_NAME = "readOnly";

			static final String ROLLBACKFOR_ATTRIBUTE_NAME = "rollbackFor";
			static final String NOROLLBACKFOR_ATTRIBUTE_NAME = "noRollbackFor";

			static final String TMDATASOURCE_ATTRIBUTE_NAME = "tmDataSource";
		}

	}

	// 어노테이션 기반 트랜잭션 구성 <------

	/**
	 * 트랜잭션 전파 수준 일반적으로 Required 를 사용한다.
	 * 
	 */
	public interface Propagation {
		/**
		 * Plain int codes, not an enum; only 0 to 6 are defined.
		 */
		int REQUIRED = 0;

		int SUPPORTS = 1;

		int MANDATORY = 2;

		int REQUIRES_NEW = 3;

		int NOT_SUPPORTED = 4;

		int NEVER = 5;

		int NESTED = 6;
	}

	/**
	 * 트랜잭션 격리 수준 일반적으로 DBMS 레벨에 따라 지정한다. 디폴트는 {@link Isolation#DEFAULT}를 따라간다.
	 * 각각의 값에 따른 설명은 레퍼런스 참조.
	 * 
	 */
	public interface Isolation {
		/**
		 * Apart from DEFAULT, the values equal java.sql.Connection's TRANSACTION_* levels (1, 2,
		 * 4, 8). DEFAULT, -1, leaves the level to the resource.
		 */
		public static final int DEFAULT = -1;

		public static final int READ_UNCOMMITTED = 1;

		public static final int READ_COMMITTED = 2;

		public static final int REPEATABLE_READ = 4;

		public static final int SERIALIZABLE = 8;
	}

	/**
	 * -1 is the default marker, not a duration.
	 */
	public static final int TIMEOUT_DEFAULT = -1;
}
