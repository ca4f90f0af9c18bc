package bxm.deferred;

/**
 * <p>
 * 서버 종료시 비동기 서비스 프로세서의 로직 처리 방법
 * </p>
 * The constant names equal the configuration text. They are declared in the order of the
 * DeferredServiceExecutorDefinitions.ShutdownModeDefinition codes 0 to 2.
 */
public enum ShutdownMode {

	/**
	 * 작업 대기 중인 작업과 실행중인 작업이 종료된 후 서버 종료
	 */
	PROCESSING_QUEUED_AND_RUNNING_TASK,

	/**
	 * 실행중인 작업이 종료된 후 서버 종료
	 */
	PROCESSING_RUNNING_TASK,

	/**
	 * 진행 중인 모든 작업을 무시하고 서버 종료
	 */
	IGNORE_QUEUED_RUNNING_TASK

}
