/*
 * Holds the trace record for one service call: who called (guid, user, remote address), what ran
 * (application, service, operation, service class and method), where it ran (node, container,
 * context), its status, its wall-clock and CPU timing, and objects the call shares such as a
 * context header, a message source and a logging appender. The constructors all funnel into the
 * widest one, which assigns the fields and then calls the overridable trace hook. The elapsed-time
 * getters work out their result from a start/end pair, treat -1 as "not set yet", and store that
 * result back into the field. The message getters take their locale from the header. clone, equals
 * and hashCode cover the same fields, with a few left out.
 */
package bxm.container;

import bxm.common.Context;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.SystemUtils;
import bxm.instance.message.Message;
import bxm.instance.message.MessageSource;
import bxm.request.ContextHeader;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;

/**
 * 서비스의 호출을 추적하기 위한 기본정보를 저장하기 위해 사용하는 정보로 몇 가지다른 추가 정보를 저장하기 위해 확장되어 사용되기도 한다.
 */
public class ServiceTraceContextImpl implements Context {
    private static final long serialVersionUID = -5866776935628253594L;
    /**
     * Correlation id for the call; it is set by every constructor path and is part of equals,
     * hashCode and clone.
     */
    private String guid;
    private String applicationName;
    private String serviceName;
    private String serviceOperationName;
    /**
     * Exposed through getLoggingLevel and setLoggingLevel rather than accessors named after the
     * field.
     */
    private ApplicationLogLevel applicationLogLevel;
    private String userId;
    private String remoteAddr;
    /**
     * Exposed as getCurrentStatus and setCurrentStatus; equals compares it by reference, which
     * works because it is an enum constant.
     */
    private ServiceStatus status;
    /**
     * No constructor sets this, and equals, hashCode and clone skip it, so it only appears in
     * toString output.
     */
    private String statusDescription;
    /**
     * Wall-clock start of the whole request. getElapsedTime subtracts it from
     * System.currentTimeMillis(), so it must be in epoch milliseconds.
     */
    private long startedTime;
    /**
     * Cached result of the last getElapsedTime call, or whatever value the constructor received if
     * the getter has not run yet.
     */
    private long elapsedTime;
    /**
     * -1 means the request has not ended; getElapsedTime then measures up to the current time.
     */
    private long terminatedTime;
    /**
     * Operation timing uses the same -1 "not set" convention as the request timing; elapsed starts
     * at 0 so an unstarted operation reports zero.
     */
    private long operationStartedTime = -1;
    private long operationElapsedTime = 0;
    private long operationTerminatedTime = -1;
    /**
     * Stored and returned only; no code in this class reads it to enforce anything. It is also
     * left out of equals, hashCode and clone.
     */
    private long forcedTimeout = -1;
    private String nodeName;
    private String containerName;
    private String contextName;
    private String systemMode;
    /**
     * Provides the locale for message lookups; when it or its locale is null, the JVM default
     * locale is used instead.
     */
    private ContextHeader header;
    private MessageSource messageSource;
    /**
     * Shared by reference with clones, not copied.
     */
    private Appender exclusiveLoggingAppender;
    /**
     * Exposed as getExceptionOccurredLastParticipant and setExceptionOccurredLastParticipant, and
     * left out of equals, hashCode and clone.
     */
    private TraceElement lastParticipant;
    private String module;
    private String action;
    /**
     * These four timings are plain values set by callers; this class only stores, compares and
     * prints them.
     */
    private long dataAccessTime;
    private long ruleAccessTime;
    private long interfaceTime;
    private long beanfactoryAccessTime;
    private String serviceClassName;
    private String serviceMethodName;
    private String serviceMethodDescription;
    private boolean chunkProcessingAllowed;
    private String requestUri;

	/**
	 * -1 is the initial value for both limits; this class only holds them and does not apply them.
	 */
	private long maxResultsetCount = -1;
	private long maxResultsetSize = -1;
    /**
     * Read and written only through the deprecated isBeforeImageLogging and setBeforeImageLogging
     * accessors, despite its name.
     */
    private boolean dateChange;
    private String sql;
    private int serviceLinkSequence;
    /**
     * Stored as given; nothing here derives it or measures against it.
     */
    private long nanoTime;
    /**
     * CPU timing is kept in nanoseconds with -1 meaning "not set"; cpuElapsedTime holds
     * nanoseconds, but getCpuElapsedTime returns milliseconds.
     */
    private long cpuStartedNanoTime=-1;
    private long cpuElapsedTime=0;
    private long cpuTerminatedNanoTime=-1;
    private String domainId;


	// used by clone()
	private ServiceTraceContextImpl() {
	}

	/**
	 * Shortest public form. Node, container, context and system mode are left null, as is the
	 * trace id passed further down.
	 */
	public ServiceTraceContextImpl(String guid, String applicationName,
			String serviceName, String serviceOperationName,
			ApplicationLogLevel applicationLogLevel, String userId,
			String remoteAddr, ServiceStatus status, long startedTime,
			long elapsedTime, long terminatedTime) {
		// Delegates with four trailing nulls, so node, container, context name and system mode
		// start unset.
		this(guid, applicationName, serviceName, serviceOperationName, applicationLogLevel,
				userId, remoteAddr, status, startedTime, elapsedTime,
				terminatedTime, null, null, null, null);
	}

	/**
	 * Same as the constructor above, but it also takes the runtime location and system mode.
	 */
	public ServiceTraceContextImpl(String guid, String applicationName,
			String serviceName, String serviceOperationName,
			ApplicationLogLevel applicationLogLevel, String userId,
			String remoteAddr, ServiceStatus status, long startedTime,
			long elapsedTime, long terminatedTime, String nodeName,
			String containerName, String contextName, String systemMode) {
		// A null traceId is passed to the trace hook for instances built through this path.
		this(null, guid, applicationName, serviceName,
				serviceOperationName, applicationLogLevel, userId,
				remoteAddr, status, startedTime, elapsedTime, terminatedTime,
				nodeName, containerName, contextName, systemMode);
	}

	/**
	 * Called last by the widest constructor with the traceId it was given. Because it is public
	 * and not final, a subclass override runs there after every field is assigned.
	 */
	public void trace(String traceId) {
	}

	/**
	 * Adds the trace id handed to trace; the service class, method and description are left null.
	 */
	public ServiceTraceContextImpl(String traceId,
			String guid, String applicationName,
			String serviceName, String serviceOperationName,
			ApplicationLogLevel applicationLogLevel, String userId,
			String remoteAddr, ServiceStatus status, long startedTime,
			long elapsedTime, long terminatedTime, String nodeName,
			String containerName, String contextName, String systemMode) {
		// Passes three trailing nulls for serviceClassName, serviceMethodName and
		// serviceMethodDescription.
		this(traceId, guid, applicationName, serviceName, serviceOperationName,
				applicationLogLevel, userId, remoteAddr, status, startedTime,
				elapsedTime, terminatedTime, nodeName, containerName,
				contextName, systemMode, null, null, null);
	}

	/**
	 * Widest constructor, where every other public constructor ends up. It assigns the fields and
	 * then calls trace; fields it does not take, such as statusDescription, header and
	 * messageSource, keep their defaults.
	 */
	public ServiceTraceContextImpl(String traceId,
			String guid, String applicationName,
			String serviceName, String serviceOperationName,
			ApplicationLogLevel applicationLogLevel, String userId,
			String remoteAddr, ServiceStatus status, long startedTime,
			long elapsedTime, long terminatedTime, String nodeName,
			String containerName, String contextName, String systemMode, String serviceClassName,
			String serviceMethodName, String serviceMethodDescription) {
		this.guid = guid;
		this.applicationName = applicationName;
		this.serviceName = serviceName;
		this.serviceOperationName = serviceOperationName;
		this.applicationLogLevel = applicationLogLevel;
		this.userId = userId;
		this.remoteAddr = remoteAddr;
		this.status = status;
		this.startedTime = startedTime;
		this.elapsedTime = elapsedTime;
		this.terminatedTime = terminatedTime;
		this.nodeName = nodeName;
		this.containerName = containerName;
		this.contextName = contextName;
		// Repeats the field initializers so a freshly built context always starts with no
		// operation timing: start -1, elapsed 0, end -1.
		this.operationStartedTime = -1;
		this.operationElapsedTime = 0;
		this.operationTerminatedTime = -1;
		this.systemMode = systemMode;
		this.serviceClassName = serviceClassName;
		this.serviceMethodName = serviceMethodName;
		this.serviceMethodDescription = serviceMethodDescription;

		// Runs after all assignments, so an overriding trace can read any field set above.
		trace(traceId);
	}

	/**
	 * @return guid
	 */
	public String getGUID() {
		return guid;
	}

	/**
	 * @param guid
	 *            guid
	 */
	public void setGUID(String guid) {
		this.guid = guid;
	}

	/**
	 * @return 애플리케이션명
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param applicationName
	 *            애플리케이션명
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return 서비스명
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName
	 *            서비스명
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return 서비스 처리 연산
	 */
	public String getServiceOperationName() {
		return serviceOperationName;
	}

	/**
	 * @param serviceOperationName
	 *            서비스 처리 연산
	 */
	public void setServiceOperationName(String serviceOperationName) {
		this.serviceOperationName = serviceOperationName;
	}

	/**
	 * @return 로깅 레벨 정보
	 */
	public ApplicationLogLevel getLoggingLevel() {
		return applicationLogLevel;
	}

	/**
	 * @param applicationLogLevel
	 *            로깅 레벨 정보
	 */
	public void setLoggingLevel(ApplicationLogLevel applicationLogLevel) {
		this.applicationLogLevel = applicationLogLevel;
	}

	/**
	 * @return 사용자 ID
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            사용자 ID
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return 원격주소
	 */
	public String getRemoteAddr() {
		return remoteAddr;
	}

	/**
	 * @param remoteAddr
	 *            원격주소
	 */
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	/**
	 * @return 서비스 요청 시간
	 */
	public long getStartedTime() {
		return startedTime;
	}

	/**
	 * @param startedTime
	 *            서비스 요청 시간
	 */
	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}

	/**
	 * @return 서비스 요청 처리 경과 시간
	 */
	public long getElapsedTime() {
		// Recomputes on each call and overwrites elapsedTime, which equals and hashCode read. For
		// example, with startedTime 1000 and terminatedTime -1 at current time 1500 it returns
		// 500; with terminatedTime 1800 it returns 800.
		if (this.terminatedTime == -1) {
			// Still running: measure up to now, so repeated calls return growing values.
			this.elapsedTime = System.currentTimeMillis() - this.startedTime;
		} else {
			// Finished: the fixed difference, so the result stays the same on every call.
			this.elapsedTime = this.terminatedTime - this.startedTime;
		}
		return this.elapsedTime;
	}

	/**
	 * @return 서비스 요청 처리 종료 시간
	 */
	public long getTerminatedTime() {
		return terminatedTime;
	}

	/**
	 * @param terminatedTime
	 *            서비스 요청 처리 종료 시간
	 */
	public void setTerminatedTime(long terminatedTime) {
		this.terminatedTime = terminatedTime;
	}

	/**
	 * @return 서비스 연산 요청 시간
	 */
	public long getOperationStartedTime() {
		return operationStartedTime;
	}

	/**
	 * @param operationStartedTime
	 *            서비스 연산 요청 시간
	 */
	public void setOperationStartedTime(long operationStartedTime) {
		this.operationStartedTime = operationStartedTime;
	}

	/**
	 * @return 서비스 연산 요청 처리 경과 시간
	 */
	public long getOperationElapsedTime() {
		// Three cases: not started returns 0; started but not ended measures up to now; ended
		// returns end minus start. For example, start 2000 and end 2300 gives 300.
		if (this.operationStartedTime == -1) {
			this.operationElapsedTime = 0;
		} else if (this.operationTerminatedTime == -1) {
			this.operationElapsedTime = System.currentTimeMillis() - this.operationStartedTime;
		} else
			this.operationElapsedTime = this.operationTerminatedTime - this.operationStartedTime;
		return operationElapsedTime;
	}

	/**
	 * @param operationElapsedTime
	 *            서비스 연산 요청 처리 경과 시간
	 */
	public void setOperationElapsedTime(long operationElapsedTime) {
		// Whatever is set here is replaced the next time getOperationElapsedTime runs, because
		// that getter always recomputes the field.
		this.operationElapsedTime = operationElapsedTime;
	}

	/**
	 * @return 서비스 연산 요청 처리 종료 시간
	 */
	public long getOperationTerminatedTime() {
		return operationTerminatedTime;
	}

	/**
	 * @param operationTerminatedTime
	 *            서비스 연산 요청 처리 종료 시간
	 */
	public void setOperationTerminatedTime(long operationTerminatedTime) {
		this.operationTerminatedTime = operationTerminatedTime;
	}

	/**
	 * @return 시간 초과 시간
	 */
	public long getForcedTimeout() {
		return this.forcedTimeout;
	}

	/**
	 * @param forcedTimeout
	 *            시간 초과 시간
	 */
	public void setForcedTimeout(long forcedTimeout) {
		this.forcedTimeout = forcedTimeout;
	}

	/**
	 * @return 서비스 상태 정보
	 */
	public ServiceStatus getCurrentStatus() {
		return status;
	}

	/**
	 * @param status
	 *            서비스 상태 정보
	 */
	public void setCurrentStatus(ServiceStatus status) {
		this.status = status;
	}

	/**
	 * @return 서비스 상태정보 설명
	 */
	public String getCurrentStatusDescription() {
		return statusDescription;
	}

	/**
	 * @param description
	 *            서비스 상태정보 설명
	 */
	public void setCurrentStatusDescription(String description) {
		this.statusDescription = description;
	}

	/**
	 * @return 노드 명
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * @param nodeName
	 *            노드명
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * @return 컨테이너 명
	 */
	public String getContainerName() {
		return containerName;
	}

	/**
	 * @param containerName
	 *            컨테이너명
	 */
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	/**
	 * @return 컨텍스트 명
	 */
	public String getContextName() {
		return contextName;
	}

	/**
	 * @param contextName
	 *            컨텍스트 명
	 */
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public String getSystemMode() {
		return systemMode;
	}

	public void setSystemMode(String systemMode) {
		this.systemMode = systemMode;
	}

	/**
	 * The header also decides the locale used by the getMessage and getDetailMessage methods
	 * below.
	 */
	public void setContextHeader(ContextHeader header) {
		this.header = header;
	}

	/**
	 * @return ContextHeader
	 */
	public ContextHeader getContextHeader() {
		return header;
	}

	public void setMessageSource(MessageSource source) {
		this.messageSource = source;
	}

	/**
	 * @return MessageSource
	 */
	public MessageSource getMessageSource() {
		return messageSource;
	}

	/**
	 * @param code
	 * @return message
	 */
	public String getMessage(String code) {
		// Returns the basic text for code in the header's locale. With no message source, or when
		// the source returns no message, it returns code itself, so callers get a string back
		// whether or not the code is known.
		if (this.messageSource != null) {
			// The locale is the header's locale only when both the header and its locale are
			// non-null; otherwise it is Locale.getDefault().
			Message message = this.messageSource.getMessage(code, (this.header != null && this.header.getLocale() != null ? this.header.getLocale() : Locale.getDefault()));
			if (message != null) {
				return message.getBasicMessage();
			} else {
				return code;
			}
		} else {
			return code;
		}
	}

	/**
	 * Like getMessage(code), but fills args into the basic message format when the message has
	 * one.
	 */
	public String getMessage(String code, Object[] args) {
		if (this.messageSource != null) {
			Message message = this.messageSource.getMessage(code, (this.header != null && this.header.getLocale() != null ? this.header.getLocale() : Locale.getDefault()));
			// The format object comes from the Message and may be shared between callers. Locking
			// on it makes concurrent format calls on the same Message take turns.
			if (message != null && message.getBasicMessageFormat() != null) {
				synchronized(message.getBasicMessageFormat()) {
					return message.getBasicMessageFormat().format(args);
				}
			} else if (message != null) {
				return message.getBasicMessage();
			} else {
				// Unknown code: the code is returned unformatted and args are dropped.
				return code;
			}

		} else {
			return code;
		}
	}

	/**
	 * Mirrors getMessage(code) but returns the detail text, with the same locale choice and the
	 * same fallback to code.
	 */
	public String getDetailMessage(String code) {
		if (this.messageSource != null) {
			Message message = this.messageSource.getMessage(code, (this.header != null && this.header.getLocale() != null ? this.header.getLocale() : Locale.getDefault()));
			if (message != null) {
				return message.getDetailMessage();
			} else {
				return code;
			}
		} else {
			return code;
		}
	}

	/**
	 * Mirrors getMessage(code, args) for the detail format: it locks the shared format while
	 * filling args and falls back to the detail text, then to code.
	 */
	public String getDetailMessage(String code, Object[] args) {
		if (this.messageSource != null) {
			Message message = this.messageSource.getMessage(code, (this.header != null && this.header.getLocale() != null ? this.header.getLocale() : Locale.getDefault()));
			if (message != null && message.getDetailMessageFormat() != null) {
				synchronized(message.getDetailMessageFormat()) {
					return message.getDetailMessageFormat().format(args);
				}
			} else if (message != null) {
				return message.getDetailMessage();
			} else {
				return code;
			}
		} else {
			return code;
		}
	}

	/**
	 * @return Appender
	 */
	public Appender getExclusiveLoggingAppender() {
		return this.exclusiveLoggingAppender;
	}

	/**
	 * @param exclusiveLoggingAppender
	 *            로깅용 Appender 설정
	 */
	public void setExclusiveLoggingAppender(Appender exclusiveLoggingAppender) {
		this.exclusiveLoggingAppender = exclusiveLoggingAppender;
	}

	/**
	 * @return 예외가 발생한 영역
	 */
	public TraceElement getExceptionOccurredLastParticipant() {
		return lastParticipant;
	}

	/**
	 * @param lastParticipant
	 *            예외가 발생한 영역 설정
	 */
	public void setExceptionOccurredLastParticipant(
			TraceElement lastParticipant) {
		this.lastParticipant = lastParticipant;
	}

	/**
	 * @return 모듈명
	 */
	public String getModule() {
		return module;
	}

	/**
	 * @param module
	 *            모듈명
	 */
	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * @return 액션명
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action
	 *            액션명
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @return 데이터처리 시간
	 */
	public long getDataAccessTime() {
		return dataAccessTime;
	}

	/**
	 * @param dataAccessTime
	 *            데이터처리 시간
	 */
	public void setDataAccessTime(long dataAccessTime) {
		this.dataAccessTime = dataAccessTime;
	}

	/**
	 * @return 룰접근 시간
	 */
	public long getRuleAccessTime() {
		return ruleAccessTime;
	}

	/**
	 * @param ruleAccessTime
	 *            룰접근 시간
	 */
	public void setRuleAccessTime(long ruleAccessTime) {
		this.ruleAccessTime = ruleAccessTime;
	}

	/**
	 * @return 인터페이스 시간
	 */
	public long getInterfaceTime() {
		return interfaceTime;
	}

	/**
	 * @param interfaceTime
	 *            인터페이스 시간
	 */
	public void setInterfaceTime(long interfaceTime) {
		this.interfaceTime = interfaceTime;
	}

	/**
	 * @return 빈팩토리 접속시간
	 */
	public long getBeanfactoryAccessTime() {
		return beanfactoryAccessTime;
	}

	/**
	 * @param beanfactoryAccessTime
	 *            빈팩토리 접속시간
	 */
	public void setBeanfactoryAccessTime(long beanfactoryAccessTime) {
		this.beanfactoryAccessTime = beanfactoryAccessTime;
	}

	public String getServiceClassName() {
		return serviceClassName;
	}

	public void setServiceClassName(String serviceClassName) {
		this.serviceClassName = serviceClassName;
	}

	public String getServiceMethodName() {
		return serviceMethodName;
	}

	public void setServiceMethodName(String serviceMethodName) {
		this.serviceMethodName = serviceMethodName;
	}

	public String getServiceMethodDescription() {
		return serviceMethodDescription;
	}

	public void setServiceMethodDescription(String serviceMethodDescription) {
		this.serviceMethodDescription = serviceMethodDescription;
	}

	public boolean isChunkProcessingAllowed() {
		return chunkProcessingAllowed;
	}

	public void setChunkProcessingAllowed(boolean chunkProcessingAllowed) {
		this.chunkProcessingAllowed = chunkProcessingAllowed;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public long getMaxResultsetCount() {
		return maxResultsetCount;
	}

	public long getMaxResultsetSize() {
		return maxResultsetSize;
	}

	public void setMaxResultsetCount(long maxResultsetCount) {
		this.maxResultsetCount = maxResultsetCount;
	}

	public void setMaxResultsetSize(long maxResultsetSize) {
		this.maxResultsetSize = maxResultsetSize;
	}

	/**
	 * Deprecated pair kept for existing callers; both accessors read and write the dateChange
	 * field.
	 */
	@Deprecated
	public boolean isBeforeImageLogging() {
		return dateChange;
	}

	@Deprecated
	public void setBeforeImageLogging(boolean beforeImageLogging) {
		this.dateChange = beforeImageLogging;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public int getServiceLinkSequence() {
		return serviceLinkSequence;
	}

	public void setServiceLinkSequence(int serviceLinkSequence) {
		this.serviceLinkSequence = serviceLinkSequence;
	}

	public long getNanoTime() {
		return nanoTime;
	}

	public void setNanoTime(long nanoTime) {
		this.nanoTime = nanoTime;
	}

	public long getCpuStartedNanoTime() {
		return cpuStartedNanoTime;
	}

	public void setCpuStartedNanoTime(long cpuStartedNanoTime) {
		this.cpuStartedNanoTime = cpuStartedNanoTime;
	}

	/**
	 * Unlike the wall-clock getters, this one stores nanoseconds in cpuElapsedTime but returns
	 * milliseconds. A start of -1 resets the field to 0 and returns 0.
	 */
	public long getCpuElapsedTime() {
		if (this.cpuStartedNanoTime == -1) {
			this.cpuElapsedTime = 0;
			return cpuElapsedTime;
		}
		if (this.cpuTerminatedNanoTime == -1) {
			// Still running: measures against SystemUtils.getCurrentThreadCpuTime(), which must be
			// on the same nanosecond scale as cpuStartedNanoTime. The measurement is only
			// meaningful on the thread that recorded the start.
			this.cpuElapsedTime = SystemUtils.getCurrentThreadCpuTime() - this.cpuStartedNanoTime;
		} else
			this.cpuElapsedTime = this.cpuTerminatedNanoTime - this.cpuStartedNanoTime;
		
		// TimeUnit conversion truncates. For example, a start of 2,000,000 ns and an end of
		// 7,500,000 ns store 5,500,000 ns and return 5 ms.
		return  TimeUnit.MILLISECONDS.convert(cpuElapsedTime, TimeUnit.NANOSECONDS);
	}

	public long getCpuTerminatedNanoTime() {
		return cpuTerminatedNanoTime;
	}

	public void setCpuTerminatedNanoTime(long cpuTerminatedNanoTime) {
		this.cpuTerminatedNanoTime = cpuTerminatedNanoTime;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, using a running multiply-by-31 hash.
		// statusDescription, systemMode, forcedTimeout, lastParticipant and the operation times
		// are left out of both. Since getElapsedTime and getCpuElapsedTime rewrite fields read
		// here, the hash depends on when those getters last ran.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((applicationLogLevel == null) ? 0 : applicationLogLevel
						.hashCode());
		result = prime
				* result
				+ ((applicationName == null) ? 0 : applicationName.hashCode());
		result = prime * result
				+ ((containerName == null) ? 0 : containerName.hashCode());
		result = prime * result
				+ ((contextName == null) ? 0 : contextName.hashCode());
		// Folds a long into an int by XOR-ing its high and low 32 bits, the same way Long.hashCode
		// does; the other long fields below use the same scheme.
		result = prime * result + (int) (elapsedTime ^ (elapsedTime >>> 32));
		result = prime
				* result
				+ ((exclusiveLoggingAppender == null) ? 0
						: exclusiveLoggingAppender.hashCode());
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		result = prime * result + ((header == null) ? 0 : header.hashCode());
		result = prime * result
				+ ((messageSource == null) ? 0 : messageSource.hashCode());
		result = prime * result
				+ ((nodeName == null) ? 0 : nodeName.hashCode());
		result = prime * result
				+ ((remoteAddr == null) ? 0 : remoteAddr.hashCode());
		result = prime * result
				+ ((serviceName == null) ? 0 : serviceName.hashCode());
		result = prime
				* result
				+ ((serviceOperationName == null) ? 0 : serviceOperationName
						.hashCode());
		result = prime * result + (int) (startedTime ^ (startedTime >>> 32));
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result
				+ (int) (terminatedTime ^ (terminatedTime >>> 32));
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		result = prime * result + ((module == null) ? 0 : module.hashCode());
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + (int) (dataAccessTime ^ (dataAccessTime >>> 32));
		result = prime * result + (int) (ruleAccessTime ^ (ruleAccessTime >>> 32));
		result = prime * result + (int) (interfaceTime ^ (interfaceTime >>> 32));
		result = prime * result + (int) (beanfactoryAccessTime ^ (beanfactoryAccessTime >>> 32));
		result = prime * result + ((serviceClassName == null) ? 0 : serviceClassName.hashCode());
		result = prime * result + ((serviceMethodName == null) ? 0 : serviceMethodName.hashCode());
		result = prime * result + ((serviceMethodDescription == null) ? 0 : serviceMethodDescription.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (chunkProcessingAllowed ? 1231 : 1237);
		result = prime * result + ((requestUri == null) ? 0 : requestUri.hashCode());
		result = prime * result + (int) (maxResultsetCount ^ (maxResultsetCount >>> 32));
		result = prime * result + (int) (maxResultsetSize ^ (maxResultsetSize >>> 32));
		result = prime * result + (dateChange ? 1231 : 1237);
		result = prime * result + ((sql == null) ? 0 : sql.hashCode());
		result = prime * result + serviceLinkSequence;
		result = prime * result + (int) (nanoTime ^ (nanoTime >>> 32));
		result = prime * result + (int) (cpuStartedNanoTime ^ (cpuStartedNanoTime >>> 32));
		result = prime * result + (int) (cpuElapsedTime ^ (cpuElapsedTime >>> 32));
		result = prime * result + (int) (cpuTerminatedNanoTime ^ (cpuTerminatedNanoTime >>> 32));
		result = prime * result + ((domainId == null) ? 0 : domainId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares field by field in the same set used by hashCode and returns false at the first
		// difference; null fields equal only null.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass is never equal to an instance of this
		// class, even when every field matches.
		if (getClass() != obj.getClass())
			return false;
		ServiceTraceContextImpl other = (ServiceTraceContextImpl) obj;
		// Enum fields are compared by reference, which holds because each enum constant has
		// exactly one instance.
		if (applicationLogLevel != other.applicationLogLevel)
			return false;
		if (applicationName == null) {
			if (other.applicationName != null)
				return false;
		} else if (!applicationName.equals(other.applicationName))
			return false;
		if (containerName == null) {
			if (other.containerName != null)
				return false;
		} else if (!containerName.equals(other.containerName))
			return false;
		if (contextName == null) {
			if (other.contextName != null)
				return false;
		} else if (!contextName.equals(other.contextName))
			return false;
		// Compares the cached value, not a recomputed one: two contexts with the same start and
		// end can differ here until getElapsedTime has run on both.
		if (elapsedTime != other.elapsedTime)
			return false;
		if (exclusiveLoggingAppender == null) {
			if (other.exclusiveLoggingAppender != null)
				return false;
		} else if (!exclusiveLoggingAppender
				.equals(other.exclusiveLoggingAppender))
			return false;
		if (guid == null) {
			if (other.guid != null)
				return false;
		} else if (!guid.equals(other.guid))
			return false;
		if (header == null) {
			if (other.header != null)
				return false;
		} else if (!header.equals(other.header))
			return false;
		if (messageSource == null) {
			if (other.messageSource != null)
				return false;
		} else if (!messageSource.equals(other.messageSource))
			return false;
		if (nodeName == null) {
			if (other.nodeName != null)
				return false;
		} else if (!nodeName.equals(other.nodeName))
			return false;
		if (remoteAddr == null) {
			if (other.remoteAddr != null)
				return false;
		} else if (!remoteAddr.equals(other.remoteAddr))
			return false;
		if (serviceName == null) {
			if (other.serviceName != null)
				return false;
		} else if (!serviceName.equals(other.serviceName))
			return false;
		if (serviceOperationName == null) {
			if (other.serviceOperationName != null)
				return false;
		} else if (!serviceOperationName.equals(other.serviceOperationName))
			return false;
		if (startedTime != other.startedTime)
			return false;
		if (status != other.status)
			return false;
		if (terminatedTime != other.terminatedTime)
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		if (module == null) {
			if (other.module != null)
				return false;
		} else if (!module.equals(other.module))
			return false;
		if (action == null) {
			if (other.action != null)
				return false;
		} else if (!action.equals(other.action))
			return false;
		if (dataAccessTime != other.dataAccessTime)
			return false;
		if (ruleAccessTime != other.ruleAccessTime)
			return false;
		if (interfaceTime != other.interfaceTime)
			return false;
		if (beanfactoryAccessTime != other.beanfactoryAccessTime)
			return false;
		if (serviceClassName == null) {
			if (other.serviceClassName != null)
				return false;
		} else if (!serviceClassName.equals(other.serviceClassName))
			return false;
		if (serviceMethodName == null) {
			if (other.serviceMethodName != null)
				return false;
		} else if (!serviceMethodName.equals(other.serviceMethodName))
			return false;
		if (serviceMethodDescription == null) {
			if (other.serviceMethodDescription != null)
				return false;
		} else if (!serviceMethodDescription.equals(other.serviceMethodDescription))
			return false;
		if (chunkProcessingAllowed != other.chunkProcessingAllowed)
			return false;
		if (requestUri == null) {
			if (other.requestUri != null)
				return false;
		} else if (!requestUri.equals(other.requestUri))
			return false;
		if (maxResultsetCount != other.maxResultsetCount)
			return false;
		if (maxResultsetSize != other.maxResultsetSize)
			return false;
		if (dateChange != other.dateChange)
			return false;
		if (sql == null) {
			if (other.sql != null)
				return false;
		} else if (!sql.equals(other.sql))
			return false;
		if (serviceLinkSequence != other.serviceLinkSequence)
			return false;
		if (nanoTime != other.nanoTime)
			return false;
		if (cpuStartedNanoTime != other.cpuStartedNanoTime)
			return false;
		if (cpuElapsedTime != other.cpuElapsedTime)
			return false;
		if (cpuTerminatedNanoTime != other.cpuTerminatedNanoTime)
			return false;
		if (domainId == null) {
			if (other.domainId != null)
				return false;
		} else if (!domainId.equals(other.domainId))
			return false;
		return true;
	}

	@Override
	public Object clone() {
		// The private constructor runs only the field initializers, so fields not copied below
		// keep them. statusDescription, systemMode and lastParticipant stay null; the operation
		// start and end stay -1, operation elapsed stays 0, and forcedTimeout stays -1.
		ServiceTraceContextImpl inst = new ServiceTraceContextImpl();
		// new String gives the clone a distinct String object with the same characters; null stays
		// null.
		inst.guid = (this.guid == null ? null : new String(this.guid));
		inst.applicationName = (this.applicationName == null ? null : new String(this.applicationName));
		inst.serviceName = (this.serviceName == null ? null : new String(this.serviceName));
		inst.serviceOperationName = (this.serviceOperationName == null ? null : new String(this.serviceOperationName));
		// Enum.valueOf with the constant's own name returns that same constant, so the clone holds
		// the identical enum value.
		inst.applicationLogLevel = (this.applicationLogLevel == null ? null : Enum.valueOf(ApplicationLogLevel.class, this.applicationLogLevel.name()));
		inst.userId = (this.userId == null ? null : new String(this.userId));
		inst.module = (this.module == null ? null : new String(this.module));
		inst.action = (this.action == null ? null : new String(this.action));
		inst.remoteAddr = (this.remoteAddr == null ? null : new String(this.remoteAddr));
		inst.status = (this.status == null ? null : Enum.valueOf(ServiceStatus.class, this.status.name()));
		inst.startedTime = this.startedTime;
		inst.elapsedTime = this.elapsedTime;
		inst.terminatedTime = this.terminatedTime;
		inst.nodeName = (this.nodeName == null ? null : new String(this.nodeName));
		inst.containerName = (this.containerName == null ? null : new String(this.containerName));
		inst.contextName = (this.contextName == null ? null : new String(this.contextName));
		// Header, message source and appender are shared, not copied, so changes made through them
		// are seen by both the original and the clone.
		inst.header = this.header;
		inst.messageSource = this.messageSource;
		inst.exclusiveLoggingAppender = this.exclusiveLoggingAppender;
		inst.dataAccessTime = this.dataAccessTime;
		inst.ruleAccessTime = this.ruleAccessTime;
		inst.interfaceTime = this.interfaceTime;
		inst.beanfactoryAccessTime = this.beanfactoryAccessTime;
		inst.serviceClassName = (this.serviceClassName == null ? null : new String(this.serviceClassName));
		inst.serviceMethodName = (this.serviceMethodName == null ? null : new String(this.serviceMethodName));
		inst.serviceMethodDescription = (this.serviceMethodDescription == null ? null : new String(this.serviceMethodDescription));
		inst.chunkProcessingAllowed = this.chunkProcessingAllowed;
		// Assigned by reference rather than through new String; because strings are immutable,
		// both forms give the same observable value.
		inst.requestUri = this.requestUri;
		inst.maxResultsetCount = this.maxResultsetCount;
		inst.maxResultsetSize = this.maxResultsetSize;
		inst.dateChange = this.dateChange;
		inst.sql = (this.sql == null ? null : new String(this.sql));
		inst.serviceLinkSequence = this.serviceLinkSequence;
		inst.nanoTime = this.nanoTime;
		inst.cpuStartedNanoTime = this.cpuStartedNanoTime;
		// The stored nanosecond value is copied as-is, so the clone reports the same CPU time
		// until its own getter recomputes it.
		inst.cpuElapsedTime = this.cpuElapsedTime;
		inst.cpuTerminatedNanoTime = this.cpuTerminatedNanoTime;
		inst.domainId = (this.domainId == null ? null : new String(this.domainId));
		return inst;
	}

	@Override
	public String toString() {
		// Prints fields directly instead of calling the getters, so no elapsed value is recomputed
		// and printing does not change any state.
		StringBuffer buffer = new StringBuffer();
		buffer.append("[ServiceTraceContextImpl:");
		buffer.append(" guid: ");
		buffer.append(this.guid);
		buffer.append(" requestUri: ");
		buffer.append(this.requestUri);
		buffer.append(" applicationName: ");
		buffer.append(this.applicationName);
		buffer.append(" serviceName: ");
		buffer.append(this.serviceName);
		buffer.append(" serviceOperationName: ");
		buffer.append(this.serviceOperationName);
		buffer.append(" applicationLogLevel: ");
		buffer.append(this.applicationLogLevel);
		buffer.append(" userId: ");
		buffer.append(this.userId);
		buffer.append(" remoteAddr: ");
		buffer.append(this.remoteAddr);
		buffer.append(" status: ");
		buffer.append(this.status);
		buffer.append(" statusDescription: ");
		buffer.append(this.statusDescription);
		buffer.append(" startedTime: ");
		buffer.append(this.startedTime);
		// Shows the elapsed value cached by the last getElapsedTime call, or the constructor value
		// if that getter has not run.
		buffer.append(" elapsedTime: ");
		buffer.append(this.elapsedTime);
		buffer.append(" terminatedTime: ");
		buffer.append(this.terminatedTime);
		buffer.append(" operationStartedTime: ");
		buffer.append(this.operationStartedTime);
		buffer.append(" operationElapsedTime: ");
		buffer.append(this.operationElapsedTime);
		buffer.append(" operationTerminatedTime: ");
		buffer.append(this.operationTerminatedTime);
		buffer.append(" forcedTimeout: ");
		buffer.append(this.forcedTimeout);
		buffer.append(" nodeName: ");
		buffer.append(this.nodeName);
		buffer.append(" containerName: ");
		buffer.append(this.containerName);
		buffer.append(" contextName: ");
		buffer.append(this.contextName);
		buffer.append(" systemMode: ");
		buffer.append(this.systemMode);
		buffer.append(" header: ");
		buffer.append(this.header);
		buffer.append(" messageSource: ");
		buffer.append(this.messageSource);
		buffer.append(" exclusiveLoggingAppender: ");
		buffer.append(this.exclusiveLoggingAppender);
		buffer.append(" lastParticipant: ");
		buffer.append(this.lastParticipant);
		buffer.append(" module: ");
		buffer.append(this.module);
		buffer.append(" action: ");
		buffer.append(this.action);
		buffer.append(" dataAccessTime: ");
		buffer.append(this.dataAccessTime);
		buffer.append(" ruleAccessTime: ");
		buffer.append(this.ruleAccessTime);
		buffer.append(" interfaceTime: ");
		buffer.append(this.interfaceTime);
		buffer.append(" beanfactoryAccessTime: ");
		buffer.append(this.beanfactoryAccessTime);
		buffer.append(" serviceClassName: ");
		buffer.append(this.serviceClassName);
		buffer.append(" serviceMethodName: ");
		buffer.append(this.serviceMethodName);
		buffer.append(" serviceMethodDescription: ");
		buffer.append(this.serviceMethodDescription);
		buffer.append(" chunkProcessingAllowed: ");
		buffer.append(this.chunkProcessingAllowed);
		buffer.append(" maxResultsetCount: ");
		buffer.append(this.maxResultsetCount);
		buffer.append(" maxResultsetSize: ");
		buffer.append(this.maxResultsetSize);
		buffer.append(" dateChange: ");
		buffer.append(this.dateChange);
		buffer.append(" serviceLinkSequence: ");
		buffer.append(this.serviceLinkSequence);
		buffer.append(" nanoTime: ");
		buffer.append(this.nanoTime);
		buffer.append(" cpuStartedTime: ");
		buffer.append(this.cpuStartedNanoTime);
		// Printed in nanoseconds as stored, while getCpuElapsedTime returns milliseconds; the
		// label says cpuElapsedTime either way.
		buffer.append(" cpuElapsedTime: ");
		buffer.append(this.cpuElapsedTime);
		buffer.append(" cpuTerminatedTime: ");
		buffer.append(this.cpuTerminatedNanoTime);
		buffer.append(" domainId: ");
		buffer.append(this.domainId);
		buffer.append("]");
		return buffer.toString();
	}
}
