package bxm.container;

import bxm.BizPostprocessor;
import bxm.PostProcessor;
import bxm.PreProcessor;
import bxm.SystemPostProcessor;
import bxm.SystemPreProcessor;
import bxm.app.Application;
import bxm.app.support.SystemLogUtils;
import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.task.AsyncTaskExecutor;
import bxm.container.annotation.DataAccess;
import bxm.container.annotation.Managed;
import bxm.container.task.AsyncTaskExecutorFactory;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.NestedCheckedException;
import bxm.instance.NestedRuntimeException;
import bxm.instance.RestrictedServiceOperationException;
import bxm.instance.ServiceNotFoundException;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.context.control.EnableDomainControlParameters;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloading.instrument.TransactionalServiceOperationInfoMap;
import bxm.instance.loader.support.AnnotationMetadata;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.EnableDomainContextHeader;
import bxm.request.OmmDeserializer;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.support.ServiceLogTagHelper;
import bxm.service.ContainerManagedService;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.TransactionStatus;
import bxm.transaction.utils.TransactionUtilManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service를 Transaction 내에서 실행하기 위한 서비스 실행 클래스.
 *
 */
public final class ServiceExecutor {
    /** Transaction 의 기본 Logger */
    private static Logger serviceLogger = LoggerFactory.getLogger(ServiceExecutor.class);

    /** 예외 발생 시 추적 대상(TraceElement)으로 포함할 컴포넌트의 어노테이션 목록 */
    private static Set<String> traceableCandidateAnnotations = new HashSet<String>();
    static {
        // Each name in this set is matched against a stack frame's class metadata by
        // isTraceableResource, directly or as a meta-annotation, while the exception element trace
        // is built. The Spring stereotype Component annotation is entered as a literal class name,
        // while the two platform annotations below are taken from their class literals; a class
        // carrying any one of the three qualifies.
        traceableCandidateAnnotations.add("org.springframework.stereotype.Component");
        traceableCandidateAnnotations.add(DataAccess.class.getName());
        traceableCandidateAnnotations.add(Managed.class.getName());
    }

    /**
     * 정상 종료 메시지 출력 상수
     *
     * [${guid}] : service [${applicationName}/${serviceName}/${operationName}] is normal terminated. elapsedtime is [${elapsedTime}]. operation-time is [${operationTime}].
     * 설정에 따라 data-accesstime, rule-accesstime, interface-accesstime, beanfactory-accesstime 이 추가된다.
     */
    private static String NORMAL_TEMINATION_INFORMATION = "[{}] : service [{}/{}/{}] is normal terminated. elapsedtime is [{}]. operation-time is [{}]."
            + (LApplicationContext.isAccruedataaccesstime() ? " data-accesstime is [{}]." : "{}")
            + (LApplicationContext.isAccrueruleaccesstime() ? " rule-accesstime is [{}]." : "{}")
            + (LApplicationContext.isAccrueinterfaceaccesstime() ? " interface-accesstime is [{}]." : "{}")
            + (LApplicationContext.isAccruebeanfactoryaccesstime() ? " beanfactory-accesstime is [{}]." : "{}");

    /**
     * 오류 종료 메시지 출력 상수
     *
     * [${guid}] : service [${applicationName}/${serviceName}/${operationName}] is error terminated. elapsedtime is [${elapsedTime}]. operation-time is [${operationTime}].
     * 설정에 따라 data-accesstime, rule-accesstime, interface-accesstime, beanfactory-accesstime 이 추가된다.
     */
    private static String ERROR_TEMINATION_INFORMATION = "[{}] : service [{}/{}/{}] is error terminated. elapsedtime is [{}]. operation-time is [{}]."
            + (LApplicationContext.isAccruedataaccesstime() ? " data-accesstime is [{}]." : "{}")
            + (LApplicationContext.isAccrueruleaccesstime() ? " rule-accesstime is [{}]." : "{}")
            + (LApplicationContext.isAccrueinterfaceaccesstime() ? " interface-accesstime is [{}]." : "{}")
            + (LApplicationContext.isAccruebeanfactoryaccesstime() ? " beanfactory-accesstime is [{}]." : "{}");

    /**
     * IDE 디버깅을 위한 설정 프로퍼티
     */
    private static final boolean enableSupportIdeDebug = Boolean.valueOf(System.getProperty("bxm.enable.support.ide.debug", "false"));

    /**
     * 비동기 실행용 Executor 를 종료한다.
     */
    public synchronized static void closeAsyncTaskExecutor() {
        // The method is static synchronized, so concurrent callers enter the factory one at a
        // time; the factory is the same one from which every async method in this class obtains
        // its executor.
        AsyncTaskExecutorFactory.closeAsyncTaskExecutor();
    }

    /**
     * Transaction 내에서 지정된 ServiceOperation을 수행한다.
     *
     * <ol>
     *  <li>제어 정보에 따라 트랜잭션을 시작한다</li>
     *  <li>해당 애플리케이션에서 실행할 ManagedService 를 찾는다</li>
     *  <li>ServiceOperation을 실행한다</li>
     *  <li>오류가 발생한 경우 ROLLBACK을 수행한다</li>
     *  <li>정상 종료된 경우 COMMIT을 수행한다.</li>
     * </ol>
     *
     * @param container ApplicationContainer 객체, null 일 수 없다.
     * @param request 해석된 요청 데이터, null 일 수 없다.
     * @return T 비즈니스 처리 결과 데이터
     * @throws NestedRuntimeException 서비스 수행 중 런타임 오류가 발생한 경우
     * @throws NestedCheckedException 서비스 수행 중 검사 예외가 발생한 경우
     */
    @SuppressWarnings("unchecked")
    public static <T> T execute(ApplicationContainer container, ResolvedRequest request)
            throws NestedRuntimeException, NestedCheckedException {
        // These checks run before the try block, so a rejected call throws without binding any
        // context and without reaching the cleanup in the finally. The request's header, service
        // and serviceOperation fields are read below without checks of their own, so a caller must
        // fill them as well.
        Assert.notNull(container, "ApplicationContainer can not be null.");
        Assert.notNull(request, "ResolvedRequest can not be null.");
        Assert.notNull(request.application, "current Application can not be null");

        // The effective log level starts as the application's level and is replaced if the loaded
        // control parameters supply one. It decides whether header, request and response data are
        // dumped; when it is null, the logger's own debug setting decides instead.
        ApplicationLogLevel logLevel = request.application.getLogLevel();
        ContainerManagedService serviceInstance = null;
        List<SystemPostProcessor> sysPostProcessors = null;
        // result stays null until the service operation returns. If a post-processor fails after
        // that, result is non-null while isError is true, so the debug dump, the onException
        // handlers and the SVCOT tag all see the value even though any open transaction is rolled
        // back.
        Object result = null;

        // The catch block sets both of these and the finally block reads them. originalThw keeps
        // the exception exactly as caught, before the unwrapping in the catch, and is the one
        // passed to every onException handler.
        boolean isError = false;
        Throwable originalThw = null;

        // A missing or blank UUID is replaced by a fresh GUID written back into the header, so the
        // context built next, every log line keyed by GUID and the header the caller still holds
        // all carry the same identifier.
        if (!StringUtils.hasText(request.header.getUuid())) {
            request.header.setUuid(SystemUtils.generateGUID());
        }

        // Requests whose header is not domain-aware run under the domain id DEFAULT; a
        // domain-aware header supplies its own id, which is stored on the trace context below.
        String domainId = "DEFAULT";

        if (request.header instanceof EnableDomainContextHeader) {
            domainId = ((EnableDomainContextHeader) request.header).getDomainId();
        }
        // The context's name joins application, service and operation with dots: application acct,
        // service Deposit and operation open give acct.Deposit.open. It starts in STARTED status
        // with the current time, takes node, container, context name and system mode from the
        // container, and takes the service class and method from the request.
        ServiceTraceContextImpl traceContext = new ServiceTraceContextImpl(
                request.application.getApplicationName() + "." + request.service.getServiceName() + "." + request.serviceOperation.getOperationName(),
                request.header.getUuid(), request.application.getApplicationName(), request.service.getServiceName(), request.serviceOperation.getOperationName(),
                request.application.getLogLevel(), request.header.getUserId(), request.header.getRemoteAddr(), ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L,
                container.getNodeName(), container.getContainerName(), container.getContextName(), container.getSystemMode(), request.service.getClassName(),
                request.serviceOperation.getMethodName(), request.serviceOperation.getMethodDescription());
        traceContext.setContextHeader(request.header);
        traceContext.setMessageSource(container.getMessageSource());
        // CPU start time is read from the thread calling this method, which is the same thread
        // that runs the operation further down.
        traceContext.setCpuStartedNanoTime(SystemUtils.getCurrentThreadCpuTime());

        traceContext.setDomainId(domainId);

        serviceLogger.debug("[{}] : traceContext created [{}].", traceContext.getGUID(), traceContext);

        TransactionStatus status = null;
        PlatformTransactionManager tm = null;

        try {
            // Two levels of try: the inner catch logs, traces and converts any failure, while the
            // outer finally always performs commit or rollback and thread cleanup, whether the
            // body returned normally or the catch rethrew.
            try {
                // The context is bound before anything else in the try, so control-parameter
                // loading, the processors and the operation can all reach it through ContextTrace;
                // the innermost finally removes it again.
                ContextTrace.setLocalContext(traceContext);

                // The SVCST tag label is the transaction code when one is present and otherwise
                // application/service/operation; the closing SVCED tag in the finally makes the
                // same choice, so both tags of one request share a label.
                ServiceLogTagHelper.logTag("SVCST", "",
                        StringUtils.hasLength(request.trxCode) ? request.trxCode
                                : traceContext.getApplicationName() + "/" + traceContext.getServiceName() + "/" + traceContext.getServiceOperationName());
                if (request.requestData != null) {
                    ServiceLogTagHelper.logTag("SVCIN", "", request.requestData.toString());
                }

                serviceLogger.info("[{}] : service [{}/{}/{}] is started.", new Object[] { traceContext.getGUID(), request.application.getApplicationName(),
                        request.service.getServiceName(), request.serviceOperation.getOperationName() });
                // The instance is looked up by service name on the request's application. When
                // none is found, ServiceNotFoundException goes to the catch, and the context never
                // reaches RUNNING before the finally marks it terminated.
                serviceInstance = request.application.lookupServiceInstance(request.service.getServiceName());
                serviceLogger.debug("[{}] : using cached service instance [{}]", traceContext.getGUID(), serviceInstance);
                if (serviceInstance == null) {
                    throw new ServiceNotFoundException(request.application.getApplicationName(), request.service.getServiceName());
                }
                traceContext.setCurrentStatus(ServiceStatus.RUNNING);

                // 1. 비즈니스 제어 정보 초기화
                ApplicationContextTrace.setCurrentApplication(request.application);
                // The control-parameter object comes from the container and is filled by one of
                // the four load calls below; from here on, forced timeout, log level, the
                // transactional flag and run permission are all read from it.
                ControlParameters controls = container.getControlParameterIntance();

                // Two choices pick the load call. A non-empty transaction code keys the lookup by
                // that code, otherwise by application, service and operation names. The
                // domain-aware variant is used only when both the control object and the header
                // support domains; if only one side does, the domain id plays no part in loading.
                if (StringUtils.hasLength(request.trxCode)) {
                    if (controls instanceof EnableDomainControlParameters && request.header instanceof EnableDomainContextHeader) {
                        EnableDomainControlParameters domainControlParameters = (EnableDomainControlParameters) controls;
                        EnableDomainContextHeader domainContextHeader = (EnableDomainContextHeader) request.header;

                        domainControlParameters.loadControlParameters(container.getDataSoruce(), domainContextHeader.getDomainId(), request.trxCode,
                                null, null);
                    } else {
                        controls.loadControlParameters(container.getDataSoruce(), request.trxCode, null, null);
                    }
                } else {
                    if (controls instanceof EnableDomainControlParameters && request.header instanceof EnableDomainContextHeader) {
                        EnableDomainControlParameters domainControlParameters = (EnableDomainControlParameters) controls;
                        EnableDomainContextHeader domainContextHeader = (EnableDomainContextHeader) request.header;

                        domainControlParameters.loadControlParameters(container.getDataSoruce(), domainContextHeader.getDomainId(),
                                request.application.getApplicationName(), request.service.getServiceName(), request.serviceOperation.getOperationName());
                    } else {
                        controls.loadControlParameters(container.getDataSoruce(), request.application.getApplicationName(), request.service.getServiceName(),
                                request.serviceOperation.getOperationName());
                    }
                }

                // 2. 제어 정보 적용(Transaction Timeout, LoggingLevel 설정 정보 적용, ServiceExecutionRuntime 설정 정보 적용)
                traceContext.setForcedTimeout(controls.getForcedTimeout() > 0 ? controls.getForcedTimeout()
                        : request.application.getForcedTimeout() > 0 ? request.application.getForcedTimeout() : -1L);
                // The applied level is chosen by the control parameters for the caller's remote
                // address. A null result keeps the application's level; a non-null one goes both
                // into the context and into the local logLevel used by the debug checks that
                // follow.
                ApplicationLogLevel appliedLogLevel = controls.getAppliedLogLevel(request.header.getRemoteAddr());
                if (appliedLogLevel != null) {
                    traceContext.setLoggingLevel(appliedLogLevel);
                    logLevel = appliedLogLevel;
                }

                // A transaction is opened only when the controls force one or
                // isTransactionalServiceOperation reports the method as transactional, which it
                // can do only while the IDE debug property is on. Otherwise status stays null and
                // the finally skips both commit and rollback.
                if (controls.isForcedTransactional()
                        || isTransactionalServiceOperation(traceContext.getServiceClassName(), traceContext.getServiceMethodName())) {
                    // With the system property bxm.system.tm.datasource set, a datasource
                    // transaction manager is built over the current application's data source of
                    // that name; with it unset or empty, the JTA transaction manager is used.
                    String tmDatasourceName = System.getProperty("bxm.system.tm.datasource");
                    if (StringUtils.hasLength(tmDatasourceName)) {
                        DataSource ds = ApplicationContextTrace.getCurrentApplication().getDataSource(tmDatasourceName).getDatasource();
                        tm = TransactionManagerFactory.getPlatformDatasourceTransactionManager(ds);
                    } else {
                        tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
                    }
                    // Only a positive forced timeout from the controls overrides the default
                    // attributes. The context's timeout above also falls back to the application's
                    // value, but the transaction does not: with controls at 0 and the application
                    // at 30, the context gets 30 while the transaction keeps its default.
                    TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
                    if (controls.getForcedTimeout() > 0) {
                        attributes.setTimeoutAttribute(controls.getForcedTimeout());
                    }
                    // The transaction begins before any processor runs, so system and application
                    // pre-processors, the operation and all post-processors execute inside it.
                    status = tm.getTransaction(attributes);
                }

                // 3. System PreProcessor 실행
                List<SystemPreProcessor> sysPreProcessors = container.getPreProcessors();
                // System pre-processors run in container order. Each first checks run permission
                // against the controls; the first refusal throws
                // RestrictedServiceOperationException carrying the context's current status, after
                // earlier processors have already run preProcess, and the catch then marks the
                // request failed so an open transaction is rolled back.
                for (SystemPreProcessor proc : sysPreProcessors) {
                    if (!proc.checkIfRunnableService(controls)) {
                        // 실행 가능한 서비스가 아닌 경우 예외 발생시킴
                        throw new RestrictedServiceOperationException(request.service.getServiceName(), request.serviceOperation.getOperationName(),
                                traceContext.getCurrentStatus(), traceContext.getCurrentStatusDescription(), null);
                    }
                    // requestData is cast to IOmmObject for every processor call; a request object
                    // of another type fails here with ClassCastException, which the catch handles
                    // like any other failure.
                    proc.preProcess(traceContext, request.header, (IOmmObject) request.requestData);
                }

                // 4. Pre-Processor 실행
                List<PreProcessor> preProcessors = request.application.getPreProcessors();
                // Application pre-processors run only after every system pre-processor has passed
                // its run check and completed.
                for (PreProcessor proc : preProcessors) {
                    proc.preProcess(traceContext, request.header, (IOmmObject) request.requestData);
                }

                // Dumping is on when the effective level exists and DEBUG's numeric level is
                // greater than or equal to it, or when there is no effective level and the logger
                // has debug enabled; the same test guards every data dump in this class.
                if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                    serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", new Object[] { request.application.getApplicationName(),
                            request.service.getServiceName(), request.serviceOperation.getOperationName(), request.header });
                    serviceLogger.debug("service [{}/{}/{}]'s request data is [{}].", new Object[] { request.application.getApplicationName(),
                            request.service.getServiceName(), request.serviceOperation.getOperationName(), request.requestData });
                }

                // The two timestamps around the call bracket only executeServiceOperation, so time
                // spent in pre- and post-processors falls outside them, while the context's start
                // time covers the whole request.
                traceContext.setOperationStartedTime(System.currentTimeMillis());

                // 5. 서비스 연산 실행
                result = serviceInstance.executeServiceOperation(request.serviceOperation.getOperationName(),
                        request.requestData);

                traceContext.setOperationTerminatedTime(System.currentTimeMillis());

                // 6. Processor 실행
                List<PostProcessor> postProcessors = request.application.getPostProcessors();
                // On success application post-processors run before the system ones, the reverse
                // of the pre-processing order. Both receive the raw result cast to IOmmObject; a
                // failure in any of them sends control to the catch with result already set.
                for (PostProcessor proc : postProcessors) {
                    proc.postProcess(traceContext, request.header, (IOmmObject) request.requestData, (IOmmObject) result);
                }
                sysPostProcessors = container.getPostProcessors();
                for (SystemPostProcessor proc : sysPostProcessors) {
                    proc.postProcess(traceContext, request.header, (IOmmObject) request.requestData, (IOmmObject) result);
                }

            } catch (Throwable th) {
                // Throwable is caught, so Errors from the service also pass through logging,
                // tracing and header message resolution before being rethrown unchanged.
                isError = true;
                originalThw = th;

                // One wrapping layer of each kind is peeled, runtime first, then checked. A
                // NestedRuntimeException around a NestedCheckedException around an SQLException
                // leaves th as the SQLException, while a NestedCheckedException around a
                // NestedRuntimeException stops at the inner NestedRuntimeException. th is then
                // used for logging, tracing and the rethrow.
                if (th instanceof NestedRuntimeException && ((NestedRuntimeException) th).getCause() != null) {
                    th = ((NestedRuntimeException) th).getCause();
                }
                if (th instanceof NestedCheckedException && ((NestedCheckedException) th).getCause() != null) {
                    th = ((NestedCheckedException) th).getCause();
                }

                // 7. 애플리케이션 준비 시점의 Bean 생성 오류 추적
                if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level()
                        || logLevel == null && serviceLogger.isDebugEnabled()) {

                    // The walk follows the cause chain from the unwrapped exception and, for each
                    // link, reflectively calls getBeanName and getBeanType when that exact class
                    // declares them. getDeclaredMethod does not see inherited methods and throws
                    // when a method is absent; that exception is swallowed, leaving the names
                    // null.
                    Throwable cause = th;
                    while (cause != null) {
                        Method nmd = null, tmd = null;
                        String beanName = null, typeName = null;
                        String beanCreationExceptionMessage = null;
                        try {
                            nmd = cause.getClass().getDeclaredMethod("getBeanName");
                            if (nmd != null)
                                beanName = (String) nmd.invoke(cause);

                            tmd = cause.getClass().getDeclaredMethod("getBeanType");
                            if (tmd != null)
                                typeName = (String) tmd.invoke(cause);
                        } catch (Throwable mth) {
                        }

                        // The bean name is preferred, and the type name is used only when the name
                        // is blank. The first link whose name has a stored, non-blank creation
                        // trace in the application has that trace logged as an error and ends the
                        // walk; other links move on to the next cause.
                        beanName = StringUtils.hasText(beanName) ? beanName : StringUtils.hasText(typeName) ? typeName : null;
                        if (StringUtils.hasText(beanName) && request.application.isStoredBeanCreationTrace(beanName)) {
                            beanCreationExceptionMessage = request.application.loadBeanCreationTrace(beanName);
                            if (StringUtils.hasText(beanCreationExceptionMessage)) {
                                serviceLogger.error("bean creation failed in application preparation time : {}", beanCreationExceptionMessage);
                                break;
                            }
                        }
                        cause = cause.getCause();
                    }
                }

                // 8. Exception Element Trace (application classloader only)
                if (container.isExceptionElementTrace() && request != null && request.application != null && serviceInstance != null) {
                    final TraceElement lastPaticipant = traceContext.getExceptionOccurredLastParticipant();
                    // The service class's loader must be an ApplicationClassLoader; its resource
                    // loader answers both whether a frame's class is traceable and which
                    // annotations that class carries.
                    ApplicationClassLoader appClassLoader = (ApplicationClassLoader) serviceInstance.getClass().getClassLoader();
                    final StackTraceElement[] stacks = th.getStackTrace();
                    final LinkedList<TraceElement> traceElements = new LinkedList<>();
                    // Frames are read from the throw point outward and each accepted one is pushed
                    // to the front, so the finished list runs from the outermost caller to the
                    // innermost frame. With frames A at the throw point, then B, then C, the list
                    // becomes C, B, A; when the cap is reached, the outer frames are the ones left
                    // out.
                    for (final StackTraceElement stack : stacks) {
                        // 해시값이 일치하는 메소드와 executeServiceOperation 은 추적 대상에서 제외
                        if (container.checkIfExceptionElementTraceable(stack.getClassName(), appClassLoader.getResourceLoader())
                                && stack.getMethodName().hashCode() != -687432761
                                && !stack.getMethodName().equals("executeServiceOperation")) {
                            // A class whose metadata cannot be read is skipped silently, and the
                            // loop continues with the next frame.
                            try {
                                // involve candidate components only.
                                if (isTraceableResource(appClassLoader.getResourceLoader().getMetadataReader(stack.getClassName())
                                        .getAnnotationMetadata())) {

                                    traceElements.addFirst(new TraceElement(stack.getClassName(), stack.getMethodName(), stack.getFileName(),
                                            stack.getLineNumber()));
                                }
                            } catch (Throwable st) {
                            }
                        } else {
                            // Every frame rejected by the first test, including frames of
                            // traceable classes in executeServiceOperation or in a method whose
                            // name hash equals the fixed value, has its class's metadata reader
                            // cache entry removed.
                            appClassLoader.getResourceLoader().removeMetadataReaderCache(stack.getClassName());
                        }

                        // The list being built is capped at 10 elements. The limit is one lower
                        // when a last participant exists, which leaves room for the element
                        // appended below.
                        if ((lastPaticipant != null && traceElements.size() > 8)
                                || (lastPaticipant == null && traceElements.size() > 9)) {
                            break;
                        }
                    }

                    // The recorded last participant is appended only when its root-cause class
                    // name matches the class of th's deepest cause. The search starts at th's
                    // cause, not at th, so an exception with no cause leaves lastRootCause null
                    // and nothing is appended.
                    if (lastPaticipant != null) {
                        Throwable lastException = null, lastRootCause = null;

                        lastException = th.getCause();
                        // The loop also stops if getCause returns the very object it was called
                        // on, so a self-referencing cause cannot keep it running.
                        while (lastException != null && lastException != lastRootCause) {
                            lastRootCause = lastException;
                            lastException = lastException.getCause();
                        }

                        if (lastPaticipant.getRootCauseExceptionClassName() != null && lastRootCause != null
                                && lastPaticipant.getRootCauseExceptionClassName().equals(lastRootCause.getClass().getName())) {
                            // Appended last, the participant follows the innermost stack frame in
                            // the list.
                            traceElements.add(traceContext.getExceptionOccurredLastParticipant());
                        }
                    }

                    // The elements go into the request header, which the caller still holds after
                    // the exception, rather than into the exception itself.
                    request.header.setTraceElements(traceElements);

                    serviceLogger.debug("traceElements is {}", request.header.getTraceElements());
                }

                // The unwrapped exception, not originalThw, is the one logged here.
                SystemLogUtils.log(serviceLogger, "OFF", th.getMessage(), null, th);

                // Exception messages are resolved into the request header before the rethrow, so
                // the header carries them even though this method ends by throwing.
                ResolvedResponse.resolveExceptionMessages(request.header, th);

                // Rethrow mapping after unwrapping: a RuntimeException is wrapped in a new
                // NestedRuntimeException, an Error is rethrown as is, and anything else is wrapped
                // in NestedCheckedException. A service throwing a NestedRuntimeException around an
                // IllegalStateException therefore reaches the caller as a new
                // NestedRuntimeException whose cause is that IllegalStateException.
                if (th instanceof RuntimeException)
                    throw new NestedRuntimeException(th.getMessage(), th);
                if (th instanceof Error)
                    throw (Error) th;
                throw new NestedCheckedException(th.getMessage(), th);
            }
        } finally {
            // 9. 트랜잭션 커밋 및 롤백, 자원해제
            try {
                // This dump runs on both the success and the failure path; the response line
                // appears only when result is non-null.
                if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                    serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", new Object[] { request.application.getApplicationName(),
                            request.service.getServiceName(), request.serviceOperation.getOperationName(), request.header });
                    if (result != null) {
                        serviceLogger.debug("service [{}/{}/{}]'s response data is [{}].", new Object[] { request.application.getApplicationName(),
                                request.service.getServiceName(), request.serviceOperation.getOperationName(), result });
                    }
                }

                // On failure only application post-processors that are BizPostprocessor get
                // onException, each with originalThw. An exception from one handler is swallowed,
                // so the rest still run and the original failure stays the one thrown.
                if (isError) {
                    List<PostProcessor> postProcessors = request.application.getPostProcessors();
                    for (PostProcessor proc : postProcessors) {
                        if (proc instanceof BizPostprocessor) {
                            try {
                                ((BizPostprocessor) proc).onException(traceContext, request.header, (IOmmObject) request.requestData, (IOmmObject) result,
                                        originalThw);
                            } catch (Throwable fth) {
                            }
                        }
                    }

                    // 6. Processor 실행
                    sysPostProcessors = container.getPostProcessors();
                    // System post-processors are reloaded from the container because the
                    // success-path assignment may never have been reached; every one of them gets
                    // onException, again with its failures swallowed.
                    if (sysPostProcessors != null && sysPostProcessors.size() > 0) {
                        for (SystemPostProcessor proc : sysPostProcessors) {
                            try {
                                proc.onException(traceContext, request.header, (IOmmObject) request.requestData, (IOmmObject) result, originalThw);
                            } catch (Throwable fth) {
                            }
                        }
                    }
                    // Status and terminated time are set after the onException handlers and just
                    // before the summary line is written.
                    traceContext.setCurrentStatus(ServiceStatus.ERROR_TERMINATED);
                    traceContext.setTerminatedTime(System.currentTimeMillis());
                    // The format always has ten placeholders and the array always has ten values.
                    // When an accrue flag is off, the format holds a bare {} and the value is an
                    // empty string, so nothing shows; with only data-access accrual on and 12
                    // recorded, the line ends with data-accesstime is [12]. followed by nothing.
                    serviceLogger.info(ERROR_TEMINATION_INFORMATION,
                            new Object[] { traceContext.getGUID(), request.application.getApplicationName(), request.service.getServiceName(),
                                    request.serviceOperation.getOperationName(), traceContext.getElapsedTime(), traceContext.getOperationElapsedTime(),
                                    LApplicationContext.isAccruedataaccesstime() ? traceContext.getDataAccessTime() : "",
                                    LApplicationContext.isAccrueruleaccesstime() ? traceContext.getRuleAccessTime() : "",
                                    LApplicationContext.isAccrueinterfaceaccesstime() ? traceContext.getInterfaceTime() : "",
                                    LApplicationContext.isAccruebeanfactoryaccesstime() ? traceContext.getBeanfactoryAccessTime() : "" });
                } else {
                    traceContext.setCurrentStatus(ServiceStatus.NORMAL_TERMINATED);
                    traceContext.setTerminatedTime(System.currentTimeMillis());
                    serviceLogger.info(NORMAL_TEMINATION_INFORMATION,
                            new Object[] { traceContext.getGUID(), request.application.getApplicationName(), request.service.getServiceName(),
                                    request.serviceOperation.getOperationName(), traceContext.getElapsedTime(), traceContext.getOperationElapsedTime(),
                                    LApplicationContext.isAccruedataaccesstime() ? traceContext.getDataAccessTime() : "",
                                    LApplicationContext.isAccrueruleaccesstime() ? traceContext.getRuleAccessTime() : "",
                                    LApplicationContext.isAccrueinterfaceaccesstime() ? traceContext.getInterfaceTime() : "",
                                    LApplicationContext.isAccruebeanfactoryaccesstime() ? traceContext.getBeanfactoryAccessTime() : "" });
                }
                // SVCOT carries the result's text, or an empty string when result is null, which
                // is the case for failures before the operation returned.
                ServiceLogTagHelper.logTag("SVCOT", "", result != null ? result.toString() : "");
                ServiceLogTagHelper.logTag("SVCED", "",
                        StringUtils.hasLength(request.trxCode) ? request.trxCode
                                : traceContext.getApplicationName() + "/" + traceContext.getServiceName() + "/" + traceContext.getServiceOperationName());

                // Commit or rollback happens only when a transaction was begun and is not already
                // completed. It runs after the termination line and both tags are written; if it
                // throws, that exception leaves this finally, and the inner finally below still
                // clears the thread state.
                if (status != null && !status.isCompleted()) {
                    if (isError) {
                        tm.rollback(status);
                    } else {
                        tm.commit(status);
                    }
                }
            } finally {
                // This inner finally runs even when commit or rollback throws. It clears the
                // application's dirty state and TransactionUtilManager, unbinds the application
                // and the context, and empties both the log4j and the SLF4J MDC, so the next
                // request handled on this thread inherits none of them.
                if (request.application != null) {
                    request.application.dirtyClear();
                }

                TransactionUtilManager.clear();

                ApplicationContextTrace.removeCurrentApplication();
                ContextTrace.removeLocalContext();
                MDC.clear();
                org.slf4j.MDC.clear();
            }
        }
        // The cast to T is unchecked; a type mismatch surfaces as ClassCastException where the
        // caller assigns the value.
        return (T) result;
    }

    /**
     * 독립적으로 TraceContext 를 생성하여 비동기로 수행하며 Transaction 을 적용받지 않는다.
     *
     * @param header Context 헤더 객체
     * @param serviceArg 서비스 파라메터 객체
     * @param timeout 비동기 실행 제한 시간
     * @return AsyncResponse 비동기 처리 결과 객체
     * @throws NestedRuntimeException 비동기 작업을 등록하지 못한 경우 발생한다
     * @throws NestedCheckedException 현재 TraceContext 또는 애플리케이션이 null 인 경우 발생한다.
     */
    @SuppressWarnings("unchecked")
    public static <R, S> AsyncResponse<S> executeAsyncForWait(final ContextHeader header, final R serviceArg, long timeout)
            throws NestedRuntimeException, NestedCheckedException, ResourceTimedOutException {
        // The context and application are read on the calling thread and captured as finals for
        // the task. With this overload the private execute builds a fresh context from the header
        // for the worker, so the caller's context object is not modified.
        final Context traceContext = ContextTrace.getLocalContext();
        final Application application = ApplicationContextTrace.getCurrentApplication();

        // Without both a context and an application, nothing is submitted and
        // NestedCheckedException is thrown at once.
        if (traceContext != null && application != null) {
            serviceLogger.debug("[{}] : current traceContext is [{}].", new Object[] { traceContext.getGUID(), traceContext });

            try {

                // The response object is returned right after submission; the task fills it later
                // with either the result or the failure.
                final AsyncResponse<S> response = new AsyncResponse<S>();
                AsyncTaskExecutor executor = AsyncTaskExecutorFactory.getAsyncTaskExecutor();

                executor.execute(new Runnable() {
                    // Each catch stores the failure in th and returns. Because every Throwable is
                    // caught, run itself never throws, and the finally stores exactly one of
                    // throwable or response, including a null result on success.
                    Throwable th = null;

                    public void run() {
                        S result = null;
                        try {
                            // createContext is true, so the worker gets its own context built from
                            // the header and from the caller's node, container and service
                            // details; the cast requires the captured context to be a
                            // ServiceTraceContextImpl.
                            result = ServiceExecutor.execute(header, serviceArg, (ServiceTraceContextImpl) traceContext, application, true);
                        } catch (NestedRuntimeException e) {
                            th = e;
                            return;
                        } catch (NestedCheckedException e) {
                            th = e;
                            return;
                        } catch (Error er) {
                            th = er;
                            return;
                        } catch (Throwable t) {
                            th = t;
                            return;
                        } finally {
                            if (th != null) {
                                response.setThrowable(th);
                            } else {
                                response.setResponse(result);
                            }

                            // The response is filled before this cleanup of the worker's
                            // application state and bindings runs.
                            if (application != null) {
                                application.dirtyClear();
                            }
                            TransactionUtilManager.clear();
                            ApplicationContextTrace.removeCurrentApplication();
                            ContextTrace.removeLocalContext();
                        }
                    }
                }, timeout);
                return response;
            } catch (NestedRuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof NestedCheckedException) {
                    throw (NestedCheckedException) e.getCause();
                }
                throw e;
            } catch (ResourceTimedOutException e) {
                throw e;
            }
        } else {
            throw new NestedCheckedException("can not create initial TraceContext");
        }
    }

    /**
     * 현재 TraceContext 를 공유하여 지정된 서비스 연산을 비동기로 수행하고 결과를 AsyncResponse 로 반환한다.
     */
    @SuppressWarnings("unchecked")
    public static <R, S> AsyncResponse<S> executeAsyncForWait(final String applicationName, final String serviceName, final String operationName,
            final R serviceArg, long timeout) throws NestedRuntimeException, NestedCheckedException, ResourceTimedOutException {
        // Unlike the header overload, the captured context object itself goes to the worker, which
        // binds it to its own thread and writes the target names into it; the caller and the
        // worker therefore share and modify one context instance.
        final Context traceContext = ContextTrace.getLocalContext();
        final Application application = ApplicationContextTrace.getCurrentApplication();

        if (traceContext != null && application != null) {
            serviceLogger.debug("[{}] : current traceContext is [{}].", new Object[] { traceContext.getGUID(), traceContext });

            try {

                final AsyncResponse<S> response = new AsyncResponse<S>();
                AsyncTaskExecutor executor = AsyncTaskExecutorFactory.getAsyncTaskExecutor();

                executor.execute(new Runnable() {
                    Throwable th = null;

                    public void run() {
                        S result = null;
                        try {
                            result = ServiceExecutor.execute(applicationName, serviceName, operationName, serviceArg, traceContext, application);
                        } catch (NestedRuntimeException e) {
                            th = e;
                            return;
                        } catch (NestedCheckedException e) {
                            th = e;
                            return;
                        } catch (Error er) {
                            th = er;
                            return;
                        } catch (Throwable t) {
                            th = t;
                            return;
                        } finally {
                            if (th != null) {
                                response.setThrowable(th);
                            } else {
                                response.setResponse(result);
                            }

                            if (application != null) {
                                application.dirtyClear();
                            }
                            TransactionUtilManager.clear();
                            ApplicationContextTrace.removeCurrentApplication();
                            ContextTrace.removeLocalContext();
                        }
                    }
                }, timeout);
                return response;
            } catch (NestedRuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof NestedCheckedException) {
                    throw (NestedCheckedException) e.getCause();
                }
                throw e;
            } catch (ResourceTimedOutException e) {
                throw e;
            }
        } else {
            throw new NestedCheckedException("can not create initial TraceContext");
        }
    }

    /**
     * ServiceOperation의 반환값이 없이 수행될 수 있는 경우 사용할 수 있다.
     *
     * @param header
     * @param serviceArg
     * @param timeout
     * @throws NestedRuntimeException
     * @throws NestedCheckedException
     * @throws ResourceTimedOutException
     */
    public static <R> void executeAsync(final ContextHeader header, final R serviceArg, long timeout)
            throws NestedRuntimeException, NestedCheckedException, ResourceTimedOutException {

        // Same capture and checks as executeAsyncForWait, but no response object exists: the
        // result is discarded, and the caller learns of a failure only when submission itself
        // fails.
        final Context traceContext = ContextTrace.getLocalContext();
        final Application application = ApplicationContextTrace.getCurrentApplication();

        if (traceContext != null && application != null) {
            serviceLogger.debug("[{}] : current traceContext is [{}].", new Object[] { traceContext.getGUID(), traceContext });

            AsyncTaskExecutor executor = AsyncTaskExecutorFactory.getAsyncTaskExecutor();

            try {
                executor.execute(new Runnable() {
                    public void run() {
                        // run cannot throw checked exceptions, so a NestedRuntimeException leaves
                        // as is while a NestedCheckedException or an Error is wrapped in a
                        // NestedRuntimeException. Other Throwables are not caught and leave run
                        // unchanged; what the executor does with any of them is up to it.
                        try {
                            ServiceExecutor.execute(header, serviceArg, (ServiceTraceContextImpl) traceContext, application, true);
                        } catch (NestedRuntimeException e) {
                            throw e;
                        } catch (NestedCheckedException e) {
                            throw new NestedRuntimeException(e.getMessage(), e);
                        } catch (Error er) {
                            throw new NestedRuntimeException(er.getMessage(), er);
                        } finally {
                            if (application != null) {
                                application.dirtyClear();
                            }
                            TransactionUtilManager.clear();
                            ApplicationContextTrace.removeCurrentApplication();
                            ContextTrace.removeLocalContext();
                        }
                    }
                }, timeout);
            } catch (NestedRuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof NestedCheckedException) {
                    throw (NestedCheckedException) e.getCause();
                }
                throw e;
            } catch (ResourceTimedOutException e) {
                throw e;
            }
        } else {
            throw new NestedCheckedException("can not create initial TraceContext");
        }
    }

    /**
     * ServiceOperation의 반환값이 없이 수행될 수 있는 경우 사용할 수 있다.
     *
     * @param applicationName
     * @param serviceName
     * @param operationName
     * @param serviceArg
     * @param timeout
     * @throws NestedRuntimeException
     * @throws NestedCheckedException
     * @throws ResourceTimedOutException
     */
    public static <R> void executeAsync(final String applicationName, final String serviceName, final String operationName, final R serviceArg, long timeout)
            throws NestedRuntimeException, NestedCheckedException, ResourceTimedOutException {

        // Name-based counterpart of the fire-and-forget overload: the shared context object is
        // handed to the worker, and failures inside the task are converted the same way as in the
        // header variant.
        final Context traceContext = ContextTrace.getLocalContext();
        final Application application = ApplicationContextTrace.getCurrentApplication();

        if (traceContext != null && application != null) {
            serviceLogger.debug("[{}] : current traceContext is [{}].", new Object[] { traceContext.getGUID(), traceContext });

            AsyncTaskExecutor executor = AsyncTaskExecutorFactory.getAsyncTaskExecutor();

            try {
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            ServiceExecutor.execute(applicationName, serviceName, operationName, serviceArg, traceContext, application);
                        } catch (NestedRuntimeException e) {
                            throw e;
                        } catch (NestedCheckedException e) {
                            throw new NestedRuntimeException(e.getMessage(), e);
                        } catch (Error er) {
                            throw new NestedRuntimeException(er.getMessage(), er);
                        } finally {
                            if (application != null) {
                                application.dirtyClear();
                            }
                            TransactionUtilManager.clear();
                            ApplicationContextTrace.removeCurrentApplication();
                            ContextTrace.removeLocalContext();
                        }
                    }
                }, timeout);
            } catch (NestedRuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof NestedCheckedException) {
                    throw (NestedCheckedException) e.getCause();
                }
                throw e;
            } catch (ResourceTimedOutException e) {
                throw e;
            }
        } else {
            throw new NestedCheckedException("can not create initial TraceContext");
        }
    }

    /**
     * 현재 TraceContext 를 이용하여 지정된 서비스 연산을 수행하며 별도의 Transaction 을 생성하지 않는다.
     *
     * @param applicationName 호출할 애플리케이션명
     * @param serviceName 호출할 서비스의 이름or 컴포넌트이름
     * @param operationName 호출할 서비스의 연산명
     * @param serviceArg 서비스 파라메터 객체
     * @return S 비즈니스처리 결과 객체
     * @throws NestedRuntimeException 추출한 애플리케이션명으로 애플리케이션을 찾지 못했거나, 서비스를 찾을 수 없거나, 시스템 오류가 발생한 경우 발생한다
     * @throws NestedCheckedException 현재 TraceContext 가 없는 경우, 서비스 수행중 검사 예외가 발생한 경우 발생한다.
     */
    @SuppressWarnings("unchecked")
    public static <R, S> S execute(String applicationName, String serviceName, String operationName, R serviceArg)
            throws NestedRuntimeException, NestedCheckedException {

        // Elapsed time in the termination line is measured from this timestamp. The cast to
        // IOmmObject happens before the try, so an argument of another type throws
        // ClassCastException directly without logging or the finally; a null argument passes the
        // cast and fails later at the class-loader comparison, surfacing as
        // NestedRuntimeException.
        long now = System.currentTimeMillis();
        ContainerManagedService serviceInstance = null;
        IOmmObject requestOmm = (IOmmObject) serviceArg;
        S result = null;

        boolean isError = false;

        // This overload requires a context already bound to this thread, as it is while a service
        // runs; it creates none and opens no transaction.
        Context traceContext = ContextTrace.getLocalContext();

        if (traceContext == null) {
            throw new NestedCheckedException("can not create initial TraceContext.");
        }
        serviceLogger.debug("[{}] : current traceContext is [{}].", new Object[] { traceContext.getGUID(), traceContext });

        ContextHeader header = null;
        Application currentApplication = null;
        Application targetApplication = null;

        // The caller's names are saved so the finally can write them back into the shared context
        // once the nested call ends.
        String callerApplicationName = null;
        String callerServiceName = null, callerServiceOperation = null;

        try {
            // 1. 현재 애플리케이션 획득
            currentApplication = ApplicationContextTrace.getCurrentApplication();
            if (currentApplication == null) {
                throw new ApplicationNotFoundException("current Application");
            }

            // 1-1. 현재 호출자 정보 획득
            callerApplicationName = traceContext.getApplicationName();
            callerServiceName = traceContext.getServiceName();
            callerServiceOperation = traceContext.getServiceOperationName();

            // The header is taken only from a ServiceTraceContextImpl; for any other context it
            // stays null, and the caller-name write-back in the finally is skipped.
            header = traceContext instanceof ServiceTraceContextImpl ? ((ServiceTraceContextImpl) traceContext).getContextHeader() : null;

            // 2. 현재 애플리케이션명과 타겟 애플리케이션명 비교해서 일치하지 않을경우에만 애플리케이션 재검색
            if (currentApplication.getApplicationName().equals(applicationName)) {
                targetApplication = currentApplication;

                // 2-1. Context 에 타겟서버와 서비스 품목 재정의(Caller Info 변경)
                ServiceTraceContextImpl ctxImpl = (ServiceTraceContextImpl) traceContext;

                ctxImpl.setServiceName(serviceName);
                ctxImpl.setServiceOperationName(operationName);

            } else {
                // 2-1. 애플리케이션이 일치하지 않으므로 재 검색
                targetApplication = currentApplication.lookupDeployedApplication(applicationName, header.getRemoteAddr());

                // 2-2. Context 에 타겟서버와 서비스 품목 재정의(Caller Info 변경)
                ServiceTraceContextImpl ctxImpl = (ServiceTraceContextImpl) traceContext;

                ctxImpl.setApplicationName(applicationName);
                ctxImpl.setServiceName(serviceName);
                ctxImpl.setServiceOperationName(operationName);
            }

            // 3. 애플리케이션 스위칭
            ApplicationContextTrace.removeCurrentApplication();
            ApplicationContextTrace.setCurrentApplication(targetApplication);

            // 4. 시작로그 출력
            serviceLogger.info("[{}] : service [{}/{}/{}] is started.",
                    new Object[] { traceContext.getGUID(), targetApplication.getApplicationName(), serviceName, operationName });
            serviceInstance = targetApplication.lookupServiceInstance(serviceName);
            serviceLogger.debug("[{}] : using cached service instance [{}]", traceContext.getGUID(), serviceInstance);
            if (serviceInstance == null) {
                throw new ServiceNotFoundException(applicationName, serviceName);
            }

            // The log level comes from the shared context, so the nested call follows whatever
            // level the outer request applied.
            ApplicationLogLevel logLevel = traceContext.getLoggingLevel();
            // 클래스로더가 다르면 직렬화를 통해 대상 클래스로더의 객체로 변환한다.
            if (serviceArg.getClass().getClassLoader() != serviceInstance.getClass().getClassLoader()) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeObject(requestOmm);
                oout.flush();
                oout.reset();
                oout.close();

                OmmDeserializer deserializer = new OmmDeserializer(new ByteArrayInputStream(bout.toByteArray()), serviceInstance.getClass().getClassLoader());
                requestOmm = (IOmmObject) deserializer.deserialize();
                deserializer.close();
            }

            // 5. Pre-Processor 실행
            List<PreProcessor> preProcessors = targetApplication.getPreProcessors();
            // Pre-processors see the argument after class-loader conversion, which is the same
            // object the operation receives.
            for (PreProcessor proc : preProcessors) {
                proc.preProcess(traceContext, header, requestOmm);
            }

            if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", applicationName, serviceName, operationName, header);
                serviceLogger.debug("service [{}/{}/{}]'s request data is [{}].", applicationName, serviceName, operationName, requestOmm);
            }

            // 6. 서비스 연산 실행
            Object rResult = serviceInstance.executeServiceOperation(operationName, requestOmm);

            if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", applicationName, serviceName, operationName, header);
                serviceLogger.debug("service [{}/{}/{}]'s response data is [{}].", applicationName, serviceName, operationName, rResult);
            }

            // 7. 반환값 처리
            if (serviceArg.getClass().getClassLoader() != serviceInstance.getClass().getClassLoader()) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeObject(rResult);
                oout.flush();
                oout.reset();
                oout.close();

                OmmDeserializer deserializer = new OmmDeserializer(new ByteArrayInputStream(bout.toByteArray()), serviceArg.getClass().getClassLoader());
                result = (S) deserializer.deserialize();
                deserializer.close();
            } else {
                result = (S) rResult;
            }

            // 8. Processor 실행
            List<PostProcessor> postProcessors = targetApplication.getPostProcessors();
            // Only the target's application post-processors run here; nested calls have no system
            // processors, no transaction step and no onException calls.
            for (PostProcessor proc : postProcessors) {
                proc.postProcess(traceContext, header, requestOmm, (IOmmObject) rResult);
            }
            return result;
        } catch (Throwable th) {
            isError = true;
            SystemLogUtils.log(serviceLogger, "OFF", th.getMessage(), null, th);
            if (th instanceof RuntimeException)
                throw new NestedRuntimeException(th.getMessage(), th);
            if (th instanceof Error)
                throw (Error) th;
            throw new NestedCheckedException(th.getMessage(), th);
        } finally {
            try {
                // The label falls back to current application when the failure came before a
                // target was found; elapsed time counts from the start of this call.
                if (isError) {
                    serviceLogger.info("[{}] : service [{}/{}/{}] is error terminated. elapsedtime [{}].",
                            new Object[] { traceContext.getGUID(), targetApplication != null ? targetApplication.getApplicationName() : "current application",
                                    serviceName, operationName, System.currentTimeMillis() - now });
                } else {
                    serviceLogger.info("[{}] : service [{}/{}/{}] is normal terminated. elapsedtime [{}].",
                            new Object[] { traceContext.getGUID(), targetApplication != null ? targetApplication.getApplicationName() : "current application",
                                    serviceName, operationName, System.currentTimeMillis() - now });
                }

                // 8-1. 호출자 정보 복원
                if (header != null) {
                    // Only when a header exists are the saved caller names written back, so the
                    // outer service sees its own identity in the shared context again.
                    ServiceTraceContextImpl ctxImpl = (ServiceTraceContextImpl) traceContext;

                    ctxImpl.setApplicationName(callerApplicationName);
                    ctxImpl.setServiceName(callerServiceName);
                    ctxImpl.setServiceOperationName(callerServiceOperation);

                    serviceLogger.debug(
                            "Caller service info(application/service/operation) is recovered. header [{}/{}/{}], caller [{}/{}/{}], callee [{}/{}/{}]",
                            new Object[] { header.getApplication(), header.getService(), header.getOperation(), ctxImpl.getApplicationName(),
                                    ctxImpl.getServiceName(), ctxImpl.getServiceOperationName(), applicationName, serviceName, operationName });
                }
            } finally {
                // dirtyClear is applied to the target; when the call stayed inside the caller's
                // application, target and current are the same object, so the caller's application
                // is cleared as well.
                if (targetApplication != null) {
                    targetApplication.dirtyClear();
                }

                try {
                    // A failure while restoring the caller's application is swallowed, so it
                    // cannot replace the outcome of the call.
                    ApplicationContextTrace.setCurrentApplication(currentApplication);
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * 헤더 정보를 기준으로 지정된 서비스 연산을 수행하며 별도의 Transaction 을 생성하지 않는다.
     *
     * @param header Context 헤더 객체
     * @param serviceArg 서비스 파라메터 객체
     * @param currentTraceContext 호출자의 TraceContext
     * @param currentApplication 호출자의 애플리케이션
     * @param createContext 참일 경우 독립적으로 Context 생성, 거짓일 경우 종속적으로 Context 사용(예외가 발생한 경우 호출스택(Trace) 의 상단 정보만 유지된다.) - false 이면 Recovery 처리 돼지 않는다.
     * @return S 비즈니스처리 결과 객체
     * @throws NestedRuntimeException 추출한 애플리케이션명으로 애플리케이션을 찾지 못했거나, 서비스를 찾을 수 없거나, 시스템 오류가 발생한 경우 발생한다
     * @throws NestedCheckedException TraceContext, 애플리케이션 또는 헤더가 null 인 경우, 서비스 수행중 검사 예외가 발생한 경우 발생한다.
     */
    @SuppressWarnings("unchecked")
    private static <R, S> S execute(ContextHeader header, R serviceArg, ServiceTraceContextImpl currentTraceContext, Application currentApplication,
            boolean createContext) throws NestedRuntimeException, NestedCheckedException {

        // Timestamp for the termination line's elapsed time. The serviceArg cast comes before any
        // check, so an argument of another type throws ClassCastException even before the null
        // checks below.
        long now = System.currentTimeMillis();
        ContainerManagedService serviceInstance = null;
        IOmmObject requestOmm = (IOmmObject) serviceArg;
        S result = null;

        boolean isError = false;

        Application targetApplication = null;

        ServiceTraceContextImpl traceContext = null;

        // The caller's context and application are both required; these checks and the header
        // check come before the try, so they throw without a termination line.
        if (currentTraceContext == null || currentApplication == null) {
            throw new NestedCheckedException("can not create initial TraceContext.");
        }

        if (header == null) {
            throw new NestedCheckedException("header is can not be null.");
        }

        // A blank UUID is replaced by a new GUID on the header, which then becomes the GUID of any
        // context created below.
        if (!StringUtils.hasText(header.getUuid())) {
            header.setUuid(SystemUtils.generateGUID());
        }

        String domainId = "DEFAULT";
        if (header instanceof EnableDomainContextHeader) {
            domainId = ((EnableDomainContextHeader) header).getDomainId();
        }

        try {
            // 1. Target Application 획득
            if (currentApplication.getApplicationName().equals(header.getApplication())) {
                targetApplication = currentApplication;

                if (createContext) {
                    // The fresh context takes its names, UUID, user and remote address from the
                    // header and its log level from the target, but node, container, context name,
                    // system mode and the service class, method and description from the caller's
                    // context.
                    traceContext = new ServiceTraceContextImpl(
                            header.getApplication() + "." + header.getService() + "." + header.getOperation(), header.getUuid(),
                            header.getApplication(), header.getService(), header.getOperation(), targetApplication.getLogLevel(), header.getUserId(),
                            header.getRemoteAddr(), ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L, currentTraceContext.getNodeName(),
                            currentTraceContext.getContainerName(), currentTraceContext.getContextName(), currentTraceContext.getSystemMode(),
                            currentTraceContext.getServiceClassName(), currentTraceContext.getServiceMethodName(),
                            currentTraceContext.getServiceMethodDescription());
                    traceContext.setContextHeader(header);
                    traceContext.setMessageSource(currentTraceContext.getMessageSource());
                    traceContext.setCpuStartedNanoTime(SystemUtils.getCurrentThreadCpuTime());
                    traceContext.setDomainId(domainId);

                    serviceLogger.debug("[{}] : traceContext created [{}].", new Object[] { traceContext.getGUID(), traceContext });

                    // Any context already bound is removed before the new one is bound. This
                    // method does not restore the previous binding; the async tasks that call it
                    // remove their binding in their own finally.
                    if (ContextTrace.getCurrentContext() != null) {
                        ContextTrace.removeLocalContext(); // 이전에 남아있는 Context를 clear 한다.
                    }
                    ContextTrace.setLocalContext(traceContext); // 새로운 Context를 바인딩 한다.
                } else {
                    // With createContext false the caller's context is reused and only its service
                    // and operation names change; the application name stays because the target is
                    // the caller's own application.
                    traceContext = currentTraceContext;
                    traceContext.setServiceName(header.getService());
                    traceContext.setServiceOperationName(header.getOperation());
                }
            } else {
                // The other application is looked up with the header's remote address; if the
                // lookup throws, traceContext stays null and the termination line falls back to
                // the header's UUID.
                targetApplication = currentApplication.lookupDeployedApplication(header.getApplication(), header.getRemoteAddr());

                if (createContext) {
                    traceContext = new ServiceTraceContextImpl(
                            header.getApplication() + "." + header.getService() + "." + header.getOperation(), header.getUuid(),
                            header.getApplication(), header.getService(), header.getOperation(), targetApplication.getLogLevel(), header.getUserId(),
                            header.getRemoteAddr(), ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L, currentTraceContext.getNodeName(),
                            currentTraceContext.getContainerName(), currentTraceContext.getContextName(), currentTraceContext.getSystemMode(),
                            currentTraceContext.getServiceClassName(), currentTraceContext.getServiceMethodName(),
                            currentTraceContext.getServiceMethodDescription());
                    traceContext.setContextHeader(header);
                    traceContext.setMessageSource(currentTraceContext.getMessageSource());
                    traceContext.setCpuStartedNanoTime(SystemUtils.getCurrentThreadCpuTime());
                    traceContext.setDomainId(domainId);

                    serviceLogger.debug("[{}] : traceContext created [{}].", new Object[] { traceContext.getGUID(), traceContext });
                    if (ContextTrace.getCurrentContext() != null) {
                        ContextTrace.removeLocalContext(); // 이전에 남아있는 Context를 clear 한다.
                    }
                    ContextTrace.setLocalContext(traceContext);
                } else {
                    // Reusing the caller's context here changes all three names, since the target
                    // is a different application.
                    traceContext = currentTraceContext;
                    traceContext.setApplicationName(header.getApplication());
                    traceContext.setServiceName(header.getService());
                    traceContext.setServiceOperationName(header.getOperation());
                }
            }

            // 2. 애플리케이션 스위칭
            ApplicationContextTrace.setCurrentApplication(targetApplication);

            // 3. 시작로그 출력
            serviceLogger.info("[{}] : service [{}/{}/{}] is started.",
                    new Object[] { traceContext.getGUID(), targetApplication.getApplicationName(), header.getService(), header.getOperation() });
            // The service is looked up by the header's service name on the target application.
            serviceInstance = targetApplication.lookupServiceInstance(header.getService());
            serviceLogger.debug("[{}] : using cached service instance [{}]", traceContext.getGUID(), serviceInstance);
            if (serviceInstance == null) {
                throw new ServiceNotFoundException(targetApplication.getApplicationName(), header.getService());
            }

            // For a fresh context this is the target application's level; for a reused one it is
            // whatever level the caller's context already held.
            ApplicationLogLevel logLevel = traceContext.getLoggingLevel();
            // 클래스로더가 다르면 직렬화를 통해 대상 클래스로더의 객체로 변환한다.
            if (serviceArg.getClass().getClassLoader() != serviceInstance.getClass().getClassLoader()) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeObject(requestOmm);
                oout.flush();
                oout.reset();
                oout.close();

                OmmDeserializer deserializer = new OmmDeserializer(new ByteArrayInputStream(bout.toByteArray()), serviceInstance.getClass().getClassLoader());
                requestOmm = (IOmmObject) deserializer.deserialize();
                deserializer.close();
            }

            // 4. Pre-Processor 실행
            List<PreProcessor> preProcessors = targetApplication.getPreProcessors();
            for (PreProcessor proc : preProcessors) {
                proc.preProcess(traceContext, header, requestOmm);
            }

            if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", targetApplication.getApplicationName(), header.getService(),
                        header.getOperation(), header);
                serviceLogger.debug("service [{}/{}/{}]'s request data is [{}].", targetApplication.getApplicationName(), header.getService(),
                        header.getOperation(), requestOmm);
            }

            // 5. 서비스 연산 실행
            Object rResult = serviceInstance.executeServiceOperation(header.getOperation(), requestOmm);

            if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", targetApplication.getApplicationName(), header.getService(),
                        header.getOperation(), header);
                serviceLogger.debug("service [{}/{}/{}]'s response data is [{}].", targetApplication.getApplicationName(), header.getService(),
                        header.getOperation(), rResult);
            }

            // 6. 반환값 처리
            if (serviceArg.getClass().getClassLoader() != serviceInstance.getClass().getClassLoader()) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeObject(rResult);
                oout.flush();
                oout.reset();
                oout.close();

                OmmDeserializer deserializer = new OmmDeserializer(new ByteArrayInputStream(bout.toByteArray()), serviceArg.getClass().getClassLoader());
                result = (S) deserializer.deserialize();
                deserializer.close();
            } else {
                result = (S) rResult;
            }

            // 7. Processor 실행
            List<PostProcessor> postProcessors = targetApplication.getPostProcessors();
            for (PostProcessor proc : postProcessors) {
                proc.postProcess(traceContext, header, requestOmm, (IOmmObject) rResult);
            }

            return result;
        } catch (Throwable th) {
            isError = true;
            SystemLogUtils.log(serviceLogger, "OFF", th.getMessage(), null, th);
            if (th instanceof RuntimeException)
                throw new NestedRuntimeException(th.getMessage(), th);
            if (th instanceof Error)
                throw (Error) th;
            throw new NestedCheckedException(th.getMessage(), th);
        } finally {
            try {
                // The GUID comes from the header's UUID when no context was assigned, for example
                // when the deployed-application lookup failed.
                if (isError) {
                    serviceLogger.info("[{}] : service [{}/{}/{}] is error terminated. elapsedtime [{}].", new Object[] {
                            traceContext != null ? traceContext.getGUID() : header.getUuid(),
                            targetApplication != null ? targetApplication.getApplicationName() : "current application", header.getService(),
                            header.getOperation(), System.currentTimeMillis() - now });
                } else {
                    serviceLogger.info("[{}] : service [{}/{}/{}] is normal terminated. elapsedtime [{}].", new Object[] {
                            traceContext != null ? traceContext.getGUID() : header.getUuid(),
                            targetApplication != null ? targetApplication.getApplicationName() : "current application", header.getService(),
                            header.getOperation(), System.currentTimeMillis() - now });
                }

                // 8-1. 호출자 정보 복원
                if (header != null && traceContext != null) {
                    // The names written back are the header's, which are the names this call
                    // targeted, so afterwards the context holds the callee's application, service
                    // and operation.
                    ServiceTraceContextImpl ctxImpl = traceContext;

                    ctxImpl.setApplicationName(header.getApplication());
                    ctxImpl.setServiceName(header.getService());
                    ctxImpl.setServiceOperationName(header.getOperation());
                }
            } finally {
                // The current application binding is not set back here; the async tasks that call
                // this method remove it in their finally.
                if (targetApplication != null) {
                    targetApplication.dirtyClear();
                }
            }
        }
    }

    /**
     * 전달받은 TraceContext 를 현재 스레드에 바인딩하여 지정된 서비스 연산을 수행하며 별도의 Transaction 을 생성하지 않는다.
     *
     * @param applicationName 호출할 애플리케이션명
     * @param serviceName 호출할 서비스명
     * @param operationName 호출할 서비스의 연산명
     * @param serviceArg 서비스 파라메터 객체
     * @param traceContext 사용할 TraceContext
     * @param currentApplication 호출자의 애플리케이션
     * @return S 비즈니스처리 결과 객체
     * @throws NestedRuntimeException 추출한 애플리케이션명으로 애플리케이션을 찾지 못했거나, 서비스를 찾을 수 없거나, 시스템 오류가 발생한 경우 발생한다
     * @throws NestedCheckedException TraceContext 또는 애플리케이션이 null 인 경우, 서비스 수행중 검사 예외가 발생한 경우 발생한다.
     */
    @SuppressWarnings("unchecked")
    private static <R, S> S execute(String applicationName, String serviceName, String operationName, R serviceArg, Context traceContext,
            Application currentApplication) throws NestedRuntimeException, NestedCheckedException {

        // Same start timestamp and pre-try argument cast as the other overloads.
        long now = System.currentTimeMillis();
        ContainerManagedService serviceInstance = null;
        IOmmObject requestOmm = (IOmmObject) serviceArg;
        S result = null;

        boolean isError = false;

        Application targetApplication = null;

        ContextHeader header = null;

        if (traceContext == null || currentApplication == null) {
            throw new NestedCheckedException("can not create initial TraceContext.");
        }
        // The passed context is bound to the calling thread, which for the async callers is the
        // worker thread; from here on the worker and the original caller hold the same context
        // object.
        ContextTrace.setLocalContext(traceContext);
        serviceLogger.debug("[{}] : current traceContext is [{}].", new Object[] { traceContext.getGUID(), traceContext });

        try {

            // The header is read from the bound context; for a context that is not a
            // ServiceTraceContextImpl it is null, and no names are written back at the end.
            header = traceContext instanceof ServiceTraceContextImpl ? ((ServiceTraceContextImpl) traceContext).getContextHeader() : null;

            // 1. 현재 애플리케이션명과 타겟 애플리케이션명 비교해서 일치하지 않을경우에만 애플리케이션 재검색
            if (currentApplication.getApplicationName().equals(applicationName)) {
                targetApplication = currentApplication;

                // 1-1. Context 에 타겟서버와 서비스 품목 재정의(Caller Info 변경)
                ServiceTraceContextImpl ctxImpl = (ServiceTraceContextImpl) traceContext;

                ctxImpl.setServiceName(serviceName);
                ctxImpl.setServiceOperationName(operationName);

            } else {
                // 1-1. 애플리케이션이 일치하지 않으므로 재 검색
                targetApplication = currentApplication.lookupDeployedApplication(applicationName, header.getRemoteAddr());

                // 1-2. Context 에 타겟서버와 서비스 품목 재정의(Caller Info 변경)
                ServiceTraceContextImpl ctxImpl = (ServiceTraceContextImpl) traceContext;

                ctxImpl.setApplicationName(applicationName);
                ctxImpl.setServiceName(serviceName);
                ctxImpl.setServiceOperationName(operationName);
            }

            // 3. 애플리케이션 스위칭
            ApplicationContextTrace.setCurrentApplication(targetApplication);

            // 4. 시작로그 출력
            serviceLogger.info("[{}] : service [{}/{}/{}] is started.",
                    new Object[] { traceContext.getGUID(), targetApplication.getApplicationName(), serviceName, operationName });
            serviceInstance = targetApplication.lookupServiceInstance(serviceName);
            serviceLogger.debug("[{}] : using cached service instance [{}]", traceContext.getGUID(), serviceInstance);
            if (serviceInstance == null) {
                throw new ServiceNotFoundException(applicationName, serviceName);
            }

            ApplicationLogLevel logLevel = traceContext.getLoggingLevel();
            // 클래스로더가 다르면 직렬화를 통해 대상 클래스로더의 객체로 변환한다.
            if (serviceArg.getClass().getClassLoader() != serviceInstance.getClass().getClassLoader()) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeObject(requestOmm);
                oout.flush();
                oout.reset();
                oout.close();

                OmmDeserializer deserializer = new OmmDeserializer(new ByteArrayInputStream(bout.toByteArray()), serviceInstance.getClass().getClassLoader());
                requestOmm = (IOmmObject) deserializer.deserialize();
                deserializer.close();
            }

            // 5. Pre-Processor 실행
            List<PreProcessor> preProcessors = targetApplication.getPreProcessors();
            for (PreProcessor proc : preProcessors) {
                proc.preProcess(traceContext, header, requestOmm);
            }

            if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", applicationName, serviceName, operationName, header);
                serviceLogger.debug("service [{}/{}/{}]'s request data is [{}].", applicationName, serviceName, operationName, requestOmm);
            }

            // 6. 서비스 연산 실행
            Object rResult = serviceInstance.executeServiceOperation(operationName, requestOmm);

            if (logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level() || logLevel == null && serviceLogger.isDebugEnabled()) {
                serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].", applicationName, serviceName, operationName, header);
                serviceLogger.debug("service [{}/{}/{}]'s response data is [{}].", applicationName, serviceName, operationName, rResult);
            }

            // 7. 반환값 처리
            if (serviceArg.getClass().getClassLoader() != serviceInstance.getClass().getClassLoader()) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeObject(rResult);
                oout.flush();
                oout.reset();
                oout.close();

                OmmDeserializer deserializer = new OmmDeserializer(new ByteArrayInputStream(bout.toByteArray()), serviceArg.getClass().getClassLoader());
                result = (S) deserializer.deserialize();
                deserializer.close();
            } else {
                result = (S) rResult;
            }

            // 8. Processor 실행
            List<PostProcessor> postProcessors = targetApplication.getPostProcessors();
            for (PostProcessor proc : postProcessors) {
                proc.postProcess(traceContext, header, requestOmm, (IOmmObject) rResult);
            }

            return result;
        } catch (Throwable th) {
            isError = true;
            SystemLogUtils.log(serviceLogger, "OFF", th.getMessage(), null, th);
            if (th instanceof RuntimeException)
                throw new NestedRuntimeException(th.getMessage(), th);
            if (th instanceof Error)
                throw (Error) th;
            throw new NestedCheckedException(th.getMessage(), th);
        } finally {
            try {
                if (isError) {
                    serviceLogger.info("[{}] : service [{}/{}/{}] is error terminated. elapsedtime [{}].",
                            new Object[] { traceContext.getGUID(), targetApplication != null ? targetApplication.getApplicationName() : "current application",
                                    serviceName, operationName, System.currentTimeMillis() - now });
                } else {
                    serviceLogger.info("[{}] : service [{}/{}/{}] is normal terminated. elapsedtime [{}].",
                            new Object[] { traceContext.getGUID(), targetApplication != null ? targetApplication.getApplicationName() : "current application",
                                    serviceName, operationName, System.currentTimeMillis() - now });
                }

                // 8-1. 호출자 정보 복원
                if (header != null) {
                    // Instead of saved caller names, the names carried by the context's own header
                    // are written back into the context.
                    ServiceTraceContextImpl ctxImpl = (ServiceTraceContextImpl) traceContext;

                    ctxImpl.setApplicationName(header.getApplication());
                    ctxImpl.setServiceName(header.getService());
                    ctxImpl.setServiceOperationName(header.getOperation());
                }
            } finally {
                // The target application's dirty state is cleared, while removing the current
                // application binding is left to the calling task.
                if (targetApplication != null) {
                    targetApplication.dirtyClear();
                }
            }
        }
    }

    /**
     * 어노테이션 정보를 기준으로 식별되어 트레이스 되는 요소에 대한 판단을 수행한다
     *
     * @param metadata 클래스의 어노테이션 메타데이터
     * @return 추적 대상 어노테이션을 가지고 있으면 true
     */
    private static boolean isTraceableResource(AnnotationMetadata metadata) {
        // Iteration order of the hash set does not matter: the first candidate found directly on
        // the class or as a meta-annotation returns true, and a class with none of the three
        // returns false.
        for (String candidate : traceableCandidateAnnotations) {
            if (metadata.hasAnnotation(candidate) || metadata.hasMetaAnnotation(candidate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decides whether a service method runs in a transaction without forcing controls. The answer
     * is always false unless the system property bxm.enable.support.ide.debug was true when the
     * class was initialized; the flag is read once into a static final, so changing the property
     * later has no effect.
     */
    private static boolean isTransactionalServiceOperation(String serviceClassName, String operationMethodName) {
        serviceLogger.trace("enableSupportIdeDebug : {}, serviceClassName : {}, operationMethodName : {}",
                new Object[] { enableSupportIdeDebug, serviceClassName, operationMethodName });
        if (!enableSupportIdeDebug) {
            return false;
        }

        // The lookup key joins class and method with a dot, for example AcctService and open give
        // AcctService.open.
        String serviceOperationName = serviceClassName + "." + operationMethodName;

        // The map may return null for an unknown key; null and false both produce false, and only
        // a true value produces true.
        Boolean isTransactionalServiceOperation = TransactionalServiceOperationInfoMap.isTransactionalServiceOperation(serviceOperationName);
        serviceLogger.trace(" isTransactionalServiceOperation : {}", isTransactionalServiceOperation);
        if (isTransactionalServiceOperation != null && isTransactionalServiceOperation.booleanValue()) {
            return true;
        } else {
            return false;
        }
    }

}
