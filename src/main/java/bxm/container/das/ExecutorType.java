package bxm.container.das;

public enum ExecutorType {
      /**
       * 특정한 행동이 존재하지 않는 간단한 executor이다.
       */
	  SIMPLE (0),
      /**
       * statement를 재사용하는 executor이다.
       */
	  REUSE (1),
      /**
       * JDBC 배치 업데이트 executor이다.
       */
	  BATCH (2),
	  CONNECTED_BATCH (3);	
     
      ExecutorType (int i) {
          value = i;
      }
      public int value() { return value; }
      private final int value;
}
