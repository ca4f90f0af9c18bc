package bxm.instance.context;

import bxm.InterceptorDefinition;
import bxm.instance.config.TypeFilterExp;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.filter.AnnotationTypeFilter;
import bxm.instance.filter.AspectJTypeFilter;
import bxm.instance.filter.AssignableTypeFilter;
import bxm.instance.filter.RegexPatternTypeFilter;
import bxm.instance.filter.TypeFilter;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.support.ITypeFilter;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 프레임워크 정책을 관리하는 클래스.
 * </pre>
 * 
 */
public class FrameworkInstanceContext implements InstanceContext {

	private Logger logger = LoggerFactory.getLogger(FrameworkInstanceContext.class);

	/**
	 * 서비스 호출 전처리단계를 의미한다.
	 */
	private List<InterceptorDefinition> preProcessors = new LinkedList<>();
	/**
	 * 서비스 호출 후처리단계를 의미한다.
	 */
	private List<InterceptorDefinition> postProcessors = new LinkedList<>();

	/**
	 * 서비스 제어 설정 정보.
	 */
	private ConfigedControlParameters controlParameters;

	/**
	 * 트랜잭션 동기화 인터셉터인스턴스 리스트.
	 */
	private List<InterceptorDefinition> transactionSynchronizations = new LinkedList<>();
	/**
	 * 롤백 대상 예외 클래스 이름 List.
	 */
	private List<String> rollbackforsNames = new ArrayList<>();
	/**
	 * 사후트랜잭션 롤백 미대상 예외 클래스 이름 List.
	 */
	private List<String> norollbackforNames = new ArrayList<>();

	/**
	 * 입력받은 발송 요청 유형.
	 */
	private RequestType requestType;

	private boolean exceptionElementTrace;

	/**
	 * <p>
	 * 예외추적 대상 포함 판단용 TypeFilter.
	 * </p>
	 * <p>
	 * 예외ExceptionTraceElementFilterConfiguration설정정보를 해석하여 예외추적 대상 여부 판단시 사용한다.
	 * </p>
	 */
	private List<TypeFilter> includeExceptionElementTraceFilters = new LinkedList<TypeFilter>();
	/**
	 * 예외추적 대상 제외 판단용 TypeFilter.
	 */
	private List<TypeFilter> excludeExceptionElementTraceFilters = new LinkedList<TypeFilter>();

	/**
	 * Stays -1 until setForcedTimeout is called.
	 */
	private long forcedTimeout = -1L;
	
	@Override
	public long getForcedTimeout() {
		return forcedTimeout;
	}

	public void setForcedTimeout(long forcedTimeout) {
		this.forcedTimeout = forcedTimeout;
	}
	
	@Override
	public List<InterceptorDefinition> getPreProcessors() {
		// Returns the live list, so a caller's changes alter this context.
		return preProcessors;
	}

	/**
	 * Replaces the list as given; a null or unmodifiable list makes later addPreProcessor calls
	 * throw.
	 */
	public void setPreProcessors(List<InterceptorDefinition> processors) {
		this.preProcessors = processors;
	}

	public void addPreProcessor(InterceptorDefinition processor) {
		this.preProcessors.add(processor);
	}
	
	@Override
	public List<InterceptorDefinition> getPostProcessors() {
		return postProcessors;
	}

	/**
	 * Replaces the list as given; a null or unmodifiable list makes later addPostProcessor calls
	 * throw.
	 */
	public void setPostProcessors(List<InterceptorDefinition> processors) {
		this.postProcessors = processors;
	}

	public void addPostProcessor(InterceptorDefinition processor) {
		this.postProcessors.add(processor);
	}

	@Override
	public ConfigedControlParameters getControlParameters() {
		return this.controlParameters;
	}

	public void setControlParameters(ConfigedControlParameters params) {
		this.controlParameters = params;
	}

	@Override
	public List<InterceptorDefinition> getTransactionSynchronizations() {
		return this.transactionSynchronizations;
	}

	/**
	 * Replaces the list as given; a null or unmodifiable list makes later
	 * addTransactionSynchronization calls throw.
	 */
	public void setTransactionSynchronizations(List<InterceptorDefinition> synchronizations) {
		this.transactionSynchronizations = synchronizations;
	}

	public void addTransactionSynchronization(InterceptorDefinition synchronization) {
		this.transactionSynchronizations.add(synchronization);
	}

	/**
	 * 롤백 예외클래스 이름 List를 설정한다.
	 * 
	 * @param rollbackFors
	 *            예외클래스 이름 List.
	 */
	public void setRollbackForNames(List<String> rollbackFors) {
		this.rollbackforsNames = rollbackFors;
	}

	/**
	 * rollback 대상 예외클래스 이름 List를 반환한다.
	 * 
	 * @return rollback 대상 예외클래스 이름 List.
	 */
	@Override
	public List<String> getRollbackForNames() {
		return this.rollbackforsNames;
	}

	/**
	 * 트랜잭션 비롤백 대상 예외클래스 이름 List를 설정한다.
	 * 
	 * @param norollbackfors
	 *            기본 롤백대상 예외클래스 지정값과 비교하여 비대상 예외클래스 이름 List.
	 */
	public void setNoRollbackForNames(List<String> norollbackfors) {
		this.norollbackforNames = norollbackfors;
	}

	/**
	 * 트랜잭션 비롤백 대상 예외클래스 이름 List를 반환한다.
	 * 
	 * @return 기본 롤백대상 예외클래스 지정값과 비교하여 비대상 예외클래스 이름 List.
	 */
	@Override
	public List<String> getNoRollbackForNames() {
		return this.norollbackforNames;
	}

	@Override
	public RequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(RequestType request) {
		this.requestType = request;
	}

	@Override
	public ControlParameters getControlParameterInstance() {
		// Throws NullPointerException if setControlParameters was never called.
		return this.controlParameters.getControlParameterInstance();
	}

	@Override
	public boolean isExceptionElementTrace() {
		return exceptionElementTrace;
	}

	public void setExceptionElementTrace(boolean exceptionElementTrace) {
		this.exceptionElementTrace = exceptionElementTrace;
	}

	/**
	 * 예외추적 대상 Type Filter를 append 한다.
	 * <p>
	 * 설정의 Rule에 따라 포함 또는 제외 필터 목록에 추가한다. 설정 실패 시 경고 로그만 남긴다.
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public void addExceptionTraceTypeFilter(ITypeFilter filterConf) {
		// No exception escapes. An unknown class or a bad regex is logged, and that filter is
		// dropped.
		try {
			// Classes named in the expression must be visible to the calling thread's context
			// class loader.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

			TypeFilter filter = null;
			if (TypeFilterExp.Type.ANNOTATION == filterConf.getType()) {
				filter = new AnnotationTypeFilter((Class<? extends Annotation>) classLoader.loadClass(filterConf.getExpression()));
			} else if (TypeFilterExp.Type.ASPECTJ == filterConf.getType()) {
				filter = new AspectJTypeFilter(filterConf.getExpression(), classLoader);
			} else if (TypeFilterExp.Type.ASSIGNABLE == filterConf.getType()) {
				filter = new AssignableTypeFilter(classLoader.loadClass(filterConf.getExpression()));
			} else if (TypeFilterExp.Type.REGEX == filterConf.getType()) {
				filter = new RegexPatternTypeFilter(Pattern.compile(filterConf.getExpression()));
			}
			// A type other than the four above leaves filter null, so nothing is added.
			if (filter != null) {
				// A rule other than INCLUDE or EXCLUDE drops the built filter without a log.
				if (TypeFilterExp.Rule.INCLUDE == filterConf.getRule()) {
					includeExceptionElementTraceFilters.add(filter);
				} else if (TypeFilterExp.Rule.EXCLUDE == filterConf.getRule()) {
					excludeExceptionElementTraceFilters.add(filter);
				}
			}
		} catch (Throwable th) {
			logger.warn("excpetion trace element filter configuration is failed.", th);
		}
	}

	@Override
	public boolean checkIfExceptionElementTraceable(String name, ResourceLoader loader) {
		boolean match = false;
		try {
			// Exclude filters run first, so a name matching both lists is not traceable. With no
			// include filters, nothing is traceable.
			for (TypeFilter exFilter : excludeExceptionElementTraceFilters) {
				// A fresh metadata reader is fetched for every filter tried.
				if (match = exFilter.match(loader.getMetadataReader(name), loader)) {
					return !match;
				}
			}
			for (TypeFilter inFilter : includeExceptionElementTraceFilters) {
				if (match = inFilter.match(loader.getMetadataReader(name), loader)) {
					return match;
				}
			}
		} catch (Throwable th) {
			// 판단 중 오류가 나면 추적 대상이 아닌 것으로 본다.
		}
		// Reached only when no filter matched or an error occurred, so match is always false here.
		return match;
	}
}
