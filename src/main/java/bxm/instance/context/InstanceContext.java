package bxm.instance.context;

import bxm.InterceptorDefinition;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.loader.resource.ResourceLoader;

import java.util.List;

/**
 * 프레임워크 정책을 정의하는 인터페이스.
 * 
 */
public interface InstanceContext {

	/**
	 * 강제 타임아웃시간을 반환한다.
	 */
	long getForcedTimeout();
	
	/**
	 * 서비스 호출 전처리단계 인터셉터인스턴스 리스트를 가져온다.
	 *
	 * @return 전처리단계 인터셉터인스턴스 리스트를
	 */
	List<InterceptorDefinition> getPreProcessors();

	/**
	 * 서비스 호출 후처리단계 인터셉터인스턴스 리스트를 가져온다.
	 *
	 * @return 후처리단계 인터셉터인스턴스 리스트를
	 */
	List<InterceptorDefinition> getPostProcessors();

	/**
	 * 서비스 제어 설정 정보를 가져온다.
	 * 
	 * @return 서비스 제어 설정 정보.
	 */
	ConfigedControlParameters getControlParameters();

	/**
	 * 트랜잭션 동기화 인터셉터인스턴스 리스트를 가져온다.
	 *
	 * @return 트랜잭션 동기화 인터셉터인스턴스 리스트를
	 */
	List<InterceptorDefinition> getTransactionSynchronizations();

	/**
	 * 트랜잭션 롤백 대상 예외 클래스 이름 List를 반환한다.
	 * 
	 * @return 트랜잭션 롤백 대상 예외 클래스 이름 List.
	 */
	List<String> getRollbackForNames();

	/**
	 * 사후트랜잭션 롤백 미대상 예외 클래스 이름 List를 반환한다.
	 * 
	 * @return 사후트랜잭션 롤백 미대상 예외 클래스 이름 List.
	 */
	List<String> getNoRollbackForNames();

	/**
	 * 입력받은 발송 요청 유형을 획득한다.
	 */
	RequestType getRequestType();

	/**
	 * 요청과 관련된 제어파라미터 정보를 생성하여 리턴한다.
	 */
	ControlParameters getControlParameterInstance();

	/**
	 * [GETTER] 예외추적 가능여부
	 * @return 예외추적 가능여부
	 */
	boolean isExceptionElementTrace();

	/**
	 * 예외추적 가능한지 체크하는 함수
	 */
	boolean checkIfExceptionElementTraceable(String name, ResourceLoader loader);
}
