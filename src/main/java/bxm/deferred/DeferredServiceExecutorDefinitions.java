package bxm.deferred;

/**
 * 비동기 처리기 설정 값의 기본값을 가지고 있는 유틸리티 클래스
 * 
 *
 */
public class DeferredServiceExecutorDefinitions {
	public static final int DEFAULT_WORKER_SIZE = 10;		// 기본 작업 쓰레드 수
	public static final int DEFAULT_QUEUE_SIZE = 20;		// 기본 작업 대기 큐의 크기
	public static final int DEFAULT_RAKE_INTERVAL = 5000;	// 종료 대기 인터벌
	
	public static final ShutdownMode DEFAULT_SHUTDOWN_MODE = ShutdownMode.PROCESSING_QUEUED_AND_RUNNING_TASK;	// 기본 종료 모드
	
	/**
	 * <p>
	 * 서버 종료시 비동기 서비스 프로세서의 로직 처리 방법을 정의하는 모드값을 나타내는 인터페이스
	 * </p>
	 * 
	 */
	public interface ShutdownModeDefinition {
		/**
		 * Codes run from 0 to 2, each finishing less pending work before the server stops than the
		 * one before.
		 */
		int SHUTDOWN_AFTER_PROCESSING_QUEUED_AND_RUNNING_TASK = 0;	// 작업 대기 중인 작업과 실행중인 작업이 종료된 후 서버 종료
		int SHUTDOWN_AFTER_PROCESSING_RUNNING_TASK = 1;				// 실행중인 작업이 종료된 후 서버 종료
		int SHUTDOWN_IGNORE_QUEUED_RUNNING_TASK = 2;					// 진행 중인 모든 작업을 무시하고 서버 종료
	};
}
