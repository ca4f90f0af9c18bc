/*
 * Runs a linked transaction. It first resolves a link main code, either from a control bean named
 * in the request (type "C") or by appending "00" to the transaction code (type "L"). It then loads
 * the main and detail link-flow rows from the container's data source and runs each detail step's
 * service in list order, inside one outer JTA transaction. Each step's input is built from the
 * original request or from earlier outputs, which are stored in a header data container under
 * "<trxCd>_out". The link start transaction's stored output is output-mapped and returned. On both
 * the success and failure paths the thread-local trace context, current application, transaction
 * utilities and MDC are cleared.
 */
package bxm.container;

import bxm.BizPostprocessor;
import bxm.LinkCheckProcessor;
import bxm.LinkMainControlProcessor;
import bxm.LinkMainOutputCheckProcessor;
import bxm.PostProcessor;
import bxm.PreProcessor;
import bxm.SystemPostProcessor;
import bxm.SystemPreProcessor;
import bxm.app.Application;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.container.annotation.DataAccess;
import bxm.container.annotation.Managed;
import bxm.container.support.DomainUtils;
import bxm.instance.LinkTrxProcessException;
import bxm.instance.NestedCheckedException;
import bxm.instance.NestedRuntimeException;
import bxm.instance.RestrictedServiceOperationException;
import bxm.instance.ServiceNotFoundException;
import bxm.instance.context.control.ControlParameters;
import bxm.instance.context.control.DefaultLinkFlowDetailParameter;
import bxm.instance.context.control.DefaultLinkFlowParameter;
import bxm.instance.context.control.EnableDomainControlParameters;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.support.AnnotationMetadata;
import bxm.omm.mapper.IOmmMapper;
import bxm.omm.predict.FieldInfo;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.support.ServiceLogTagHelper;
import bxm.service.ContainerManagedService;
import bxm.service.Service;
import bxm.service.ServiceOperation;
import bxm.transaction.PlatformTransactionManager;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionAttributes;
import bxm.transaction.TransactionManagerFactory;
import bxm.transaction.TransactionStatus;
import bxm.transaction.utils.TransactionUtilManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members. The one piece of state shared across calls and threads is the
 * interceptor, so every link execution in the process sees the same hooks.
 */
public final class GenericServiceLinkExecutor extends TransactionCodeServiceExecutor {

	/**
	 * Used for every log line here, including the start and termination lines whose format strings
	 * are built below.
	 */
	private static Logger serviceLogger = LoggerFactory.getLogger(GenericServiceLinkExecutor.class);
	
	/**
	 * Null means every interceptor hook is skipped. When set, it is called once after the outer
	 * trace context is created, and for every step after the first, both before and after that
	 * step's trace context is set up.
	 */
	protected static ServiceExecutorInterceptor interceptor = null;
	
	/**
	 * Fully qualified annotation names checked by isTraceableResource. They are kept as strings so
	 * class metadata can be matched without loading the annotation types.
	 */
	private static Set<String> traceableCandidateAnnotations = new HashSet<String>();
	
	/**
	 * Compared against the Yn columns of the link-flow rows. A column value other than exactly "Y"
	 * counts as off.
	 */
	private static String USE_YES = "Y";
	/**
	 * Link type code for a plain link, whose main code is derived from the transaction code.
	 */
	private static final String LINK_TRX = "L";
	/**
	 * Link type code for a controlled link, whose main code comes from a user control bean.
	 */
	private static final String LINK_CONTROL = "C";
	/**
	 * Built once at class load. Each accrual flag adds either a labelled placeholder or a bare
	 * "{}", so the message always has ten placeholders to match the ten arguments passed at
	 * termination. When a flag is off, its bare "{}" consumes the "" argument supplied for it, so
	 * nothing visible is printed for that time.
	 */
	private static String NORMAL_TEMINATION_INFORMATION = "[{}] : service [{}/{}/{}] is normal terminated. elapsedtime is [{}]. operation-time is [{}]."
			+(LApplicationContext.isAccruedataaccesstime()?" data-accesstime is [{}].":"{}")
			+(LApplicationContext.isAccrueruleaccesstime()?" rule-accesstime is [{}].":"{}")
			+(LApplicationContext.isAccrueinterfaceaccesstime()?" interface-accesstime is [{}].":"{}")
			+(LApplicationContext.isAccruebeanfactoryaccesstime()?" beanfactory-accesstime is [{}].":"{}");
	/**
	 * Same ten-placeholder layout as the normal message. It is logged when the run ended with
	 * isError set.
	 */
	private static String ERROR_TEMINATION_INFORMATION = "[{}] : service [{}/{}/{}] is error terminated. elapsedtime is [{}]. operation-time is [{}]."
			+(LApplicationContext.isAccruedataaccesstime()?" data-accesstime is [{}].":"{}")
			+(LApplicationContext.isAccrueruleaccesstime()?" rule-accesstime is [{}].":"{}")
			+(LApplicationContext.isAccrueinterfaceaccesstime()?" interface-accesstime is [{}].":"{}")
			+(LApplicationContext.isAccruebeanfactoryaccesstime()?" beanfactory-accesstime is [{}].":"{}");
	
	
	static {
		// These three entries are the whole candidate set. A stack frame's class counts as
		// traceable only if it carries one of them directly or as a meta-annotation.
		traceableCandidateAnnotations.add("org.springframework.stereotype.Component");
		traceableCandidateAnnotations.add(DataAccess.class.getName());
		traceableCandidateAnnotations.add(Managed.class.getName());
	}
	
	
	/**
	 * {@link ServiceExecutorInterceptor}를 등록한다.
	 * 
	 * @param serviceExecutorInterceptor {@link ServiceExecutorInterceptor}
	 */
	public static void setServiceExecutorInterceptor(ServiceExecutorInterceptor serviceExecutorInterceptor) {
		// Plain static assignment with no locking. A later call replaces the earlier interceptor
		// for all subsequent executions, and passing null switches the hooks off.
		interceptor = serviceExecutorInterceptor;
	}	
	
	/**
	 * 연계 거래를 실행한다. 연계 메인 코드에 등록된 상세 거래들을 순서대로 실행하고,
	 * 연계 시작 거래의 출력 결과를 반환한다.
	 *  
	 * @param container {@link ApplicationContainer}
	 * @param request {@link ResolvedRequest}
	 * @param <T> {@link IOmmObject}
	 * @return 연계 시작 거래의 출력 {@link IOmmObject}
	 * @throws NestedRuntimeException 실행 중 런타임 예외가 발생한 경우
	 * @throws NestedCheckedException 실행 중 그 외의 예외가 발생한 경우
	 */
	@SuppressWarnings("unchecked")
	public static <T> T execute(ApplicationContainer container, ResolvedRequest request) throws NestedRuntimeException, NestedCheckedException {
		// Both arguments are checked before any of their fields are read, because the header,
		// application and trxCode are used throughout.
		Assert.notNull(container, "ApplicationContainer can not be null.");
		Assert.notNull(request, "ResolvedRequest can not be null.");
		// Holds the output of the most recent executed step, or null after a step with output type
		// "D". The returned value is linkResult, not this.
		Object result = null;

		Class<?> inputTypeClass = null;
		LinkMainControlProcessor linkMainControlProcessor = null;
		LinkCheckProcessor linkCheckProcessor = null;
		LinkMainOutputCheckProcessor linkOutputCheckProcessor = null;
		
		TransactionStatus status = null; 
		PlatformTransactionManager tm = null;
		Object linkResult = null;
		boolean isError = false; 
		ServiceTraceContextImpl targetTraceContext = null;
		
		DefaultLinkFlowDetailParameter linkFlowDetail = null;
		ContextHeader targetHeader = null;
		
		ContainerManagedService serviceInstance = null;
		
		// Starts from the caller's application level. It may be replaced by the remote-address and
		// header overrides found in the first step's controls. A null level makes every debug
		// check fall back to the logger's own setting.
		ApplicationLogLevel logLevel = request.application.getLogLevel();
		serviceLogger.debug("Link Trx Code: [{}]", request.trxCode);
		serviceLogger.debug("Link Trx Type Code: [{}]", request.linkTrxTypeCd);
		
		String linkMainCd = "";
		
		// For "C", the bean named by linkCtrlFqn is taken from the header application's
		// lightweight context, and its preLink turns the request data into the main code. Any
		// exception from preLink is logged and rethrown as LinkTrxProcessException with the cause
		// kept.
		if(LINK_CONTROL.equals(request.linkTrxTypeCd)){
			if(StringUtils.isEmpty(request.linkCtrlFqn))
				throw new LinkTrxProcessException(request.trxCode, "Link Control FQN is Required for Link_Control transaction. Link Control FQN ["+request.linkCtrlFqn+"]");
			serviceLogger.debug("control bean name : {}", request.linkCtrlFqn);
			Application mainApplication = container.lookupApplication(request.header.getApplication());
			serviceLogger.debug("Application Name : {}", mainApplication.getApplicationName());
			linkMainControlProcessor = (LinkMainControlProcessor)mainApplication.getLightweightApplicationContext().getBean(request.linkCtrlFqn);
			try{
				linkMainCd = linkMainControlProcessor.preLink((IOmmObject)request.requestData);
			}catch(Exception ex){
				serviceLogger.error("Failed to get the link main cd from user link control class. TrxCd: [{}] ClassFQN: [{}]", request.trxCode, request.linkCtrlFqn, ex);
				throw new LinkTrxProcessException(request.trxCode, "Failed to get the link main cd from user link control class.", ex);
			}
		}else if(LINK_TRX.equals( request.linkTrxTypeCd)){
			// For example, trxCode "ABC1234" gives main code "ABC123400". Any other type code,
			// including null, fails on the next branch before anything is loaded.
			linkMainCd = request.trxCode+ "00";
		}else throw new LinkTrxProcessException(request.trxCode, "Link Trx Type Cd for link flow must be 'L' or 'C'. Inserted: ["+request.linkTrxTypeCd+"]");
			 
		
		
		
		// The code may still be empty or unknown here; only the lookup below decides whether it
		// exists.
		serviceLogger.debug("Link Main Code: [{}]", linkMainCd);
		//Get Flow Main Information (Link Transaction Information.)
		DefaultLinkFlowParameter linkFlowMain = new DefaultLinkFlowParameter();
		// The domain comes from the request header, and only rows whose use flag is "Y" are
		// loaded. A null main code after loading means no such row, and the link fails before any
		// transaction is opened.
		linkFlowMain.loadLinkFlowParameters(container.getDataSoruce(), DomainUtils.getDomainId(request.header), linkMainCd, USE_YES);
		if(linkFlowMain.getLinkMainCd() == null){
			throw new LinkTrxProcessException(linkMainCd, "Not Found Link Main Code[" + linkMainCd + "].");		
		}

		//Link Output Check Bean 을 Load 한다.
		if(linkFlowMain.getLinkOutputCheckYn().equals("Y")){
			if( StringUtils.hasText(linkFlowMain.getLinkOutputFqn())){
				try{
					Application mainApplication = container.lookupApplication(request.header.getApplication());
					linkOutputCheckProcessor = (LinkMainOutputCheckProcessor)mainApplication.getLightweightApplicationContext().getBean(linkFlowMain.getLinkOutputFqn());
				}catch(Throwable th){
					throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "No Such Link Output Check Bean["+linkFlowMain.getLinkOutputFqn()+"] Exception.", th);
				}
			}else{
				throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "The link output fqn is Null or empty for link main cd: [" + linkFlowMain.getLinkMainCd() + "]");
			}
		}
		
		//Link Flow Detail Information 정보를 Load 한다.
		DefaultLinkFlowDetailParameter linkFlowDetailParam = new DefaultLinkFlowDetailParameter();
		// Details are read with the domain of the main row. Their list order is the execution
		// order, and an empty list fails at once.
		List<DefaultLinkFlowDetailParameter> linkFlowDetailList = linkFlowDetailParam.loadLinkFlowDetailParameters(container.getDataSoruce(), linkFlowMain.getDomainId(), linkMainCd);
		if(linkFlowDetailList.size()==0){
			throw new LinkTrxProcessException(linkMainCd, "Not Found Link Flow Detail Information in Link Main Cd["+linkMainCd+"]");
		}	
		// Get Parameters for control and managed container.
		ControlParameters controls = container.getControlParameterIntance();
		
		if (controls instanceof EnableDomainControlParameters) {
			EnableDomainControlParameters domainControls = (EnableDomainControlParameters) controls;
			domainControls.loadControlParameters(container.getDataSoruce(), linkFlowMain.getDomainId()
					,linkFlowDetailList.get(0).getTrxCd(),null, null);
		}else
			controls.loadControlParameters(container.getDataSoruce(), linkFlowDetailList.get(0).getTrxCd(), null, null);
		
		// Resolved from the first step's controls. This application is also the one whose class
		// loader loads the final output mappers.
		Application application = container.lookupApplication(controls.getApplicationName());
		Service service = application.lookupService(controls.getServiceName());
		ServiceOperation operation = service.lookupOperation(controls.getOperationName());
		
		// The outer trace context is named "application.service.operation" after the first step.
		// It is stamped with the current time as its start, and the header's GUID, user and remote
		// address are copied into it.
		ServiceTraceContextImpl traceContext = new ServiceTraceContextImpl(
				controls.getApplicationName() + "." + controls.getServiceName() + "." + controls.getOperationName(), 
				request.header.getUuid(), application.getApplicationName(), service.getServiceName(),
				operation.getOperationName(), application.getLogLevel(), request.header.getUserId(), 
				request.header.getRemoteAddr(), ServiceStatus.STARTED,
				System.currentTimeMillis(), -1, -1, container.getNodeName(),
				container.getContainerName(), container.getContextName(), container.getSystemMode(),
				service.getClassName(), operation.getMethodName(), operation.getMethodDescription());
		traceContext.setContextHeader(request.header);
		traceContext.setMessageSource(container.getMessageSource());
		traceContext.setDomainId(DomainUtils.getDomainId(request.header));
		serviceLogger.debug("[{}] : traceContext created [{}].", traceContext.getGUID(), traceContext);
		
		
		// This outer try only sees what the inner catch rethrows, or a failure inside that catch.
		// It logs the error termination, settles the outer transaction and cleans up the thread
		// state before rethrowing.
		try{

			try {
				// Set before the start tags and start line so this context is the thread's current
				// one for the whole link. It is restored after each step that switches to a callee
				// context.
				ContextTrace.setLocalContext(traceContext);
				ServiceLogTagHelper.logTag("SVCST", "", request.trxCode);
				ServiceLogTagHelper.logTag("SVCIN", "", request.requestData.toString());
				serviceLogger.info("[{}] : service [{}/{}/{}] is started.", 
						traceContext.getGUID(), application.getApplicationName(),
						service.getServiceName(), operation.getOperationName());
				traceContext.setCurrentStatus(ServiceStatus.RUNNING);
				
				// Marks the caller's application as current on this thread; removed in both
				// cleanup blocks.
				ApplicationContextTrace.setCurrentApplication(request.application);
			
				// Unlike the first-step controls above, these are loaded for the link's own
				// transaction code. They are used only for the forced timeout of the outer context
				// and of the outer transaction.
				ControlParameters mainControls = container.getControlParameterIntance();
				
				if (mainControls instanceof EnableDomainControlParameters) {
					EnableDomainControlParameters domainControls = (EnableDomainControlParameters) mainControls;
					domainControls.loadControlParameters(container.getDataSoruce(), linkFlowMain.getDomainId() , request.trxCode, null, null);
				}else
					mainControls.loadControlParameters(container.getDataSoruce(), request.trxCode, null, null);
				
				// Precedence is the control's forced timeout if positive, else the application's
				// if positive, else -1. For example, a control value of 0 and an application value
				// of 30 give 30.
				traceContext.setForcedTimeout(mainControls.getForcedTimeout() > 0 ? mainControls.getForcedTimeout() : 
											 request.application.getForcedTimeout() > 0 ? request.application.getForcedTimeout() : -1L);
				
				// Two overrides are applied in turn. The header-based one is applied last, so it
				// wins when both are non-null. Both also replace the local logLevel that gates the
				// debug output in this method.
				ApplicationLogLevel appliedLogLevel = controls.getAppliedLogLevel(request.header.getRemoteAddr());
				if(appliedLogLevel != null) {
					traceContext.setLoggingLevel(appliedLogLevel);
					logLevel = appliedLogLevel;
				}
				appliedLogLevel = controls.getAppliedLogLevel(request.header);
				if(appliedLogLevel != null) {
					traceContext.setLoggingLevel(appliedLogLevel);
					logLevel = appliedLogLevel;
				}
				if (interceptor != null)
					interceptor.postProcessAfterCreationContext(request.header, traceContext);
				
				// The outer transaction uses default attributes plus the link's forced timeout. A
				// "1TX" step without forced transactions opens no transaction of its own in
				// serviceExecute, so its work falls under this one.
				tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
				TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
				
				if (mainControls.getForcedTimeout() > 0)
					attributes.setTimeoutAttribute(mainControls.getForcedTimeout());
				
				status = tm.getTransaction(attributes);
				
				// Steps run strictly in list order. A step skipped by the input check or the
				// before-check bean stores no output, so later mappings that name it as a source
				// will fail or skip.
				for(int linkSequence = 0; linkSequence<linkFlowDetailList.size(); linkSequence++){
					linkFlowDetail = linkFlowDetailList.get(linkSequence);
					// Reset at the top of each step so a check bean from an earlier step is never
					// called for this step or in the failure handling.
					linkCheckProcessor = null;
					
					// Input Check 하기 위한 변수 선언
					boolean continueFlag = false;
					
					// Get Parameters for control and managed container.
					ControlParameters linkControls = container.getControlParameterIntance();
					
					if (linkControls instanceof EnableDomainControlParameters) {
						EnableDomainControlParameters domainControls = (EnableDomainControlParameters) linkControls;
						domainControls.loadControlParameters(container.getDataSoruce(), linkFlowMain.getDomainId(), linkFlowDetail.getTrxCd(),null, null);
					}else
						linkControls.loadControlParameters(container.getDataSoruce(), linkFlowDetail.getTrxCd(), null, null);

					//Link Transaction Information...
					Application linkApplication = container.lookupApplication(linkControls.getApplicationName());	
					Service linkService = linkApplication.lookupService(linkControls.getServiceName());	
					ServiceOperation linkOperation = linkService.lookupOperation(linkControls.getOperationName());
					
					// Kept in a method-level variable so the failure handling can reach the
					// instance of the last step that got this far, whose class loader is used for
					// stack tracing.
					serviceInstance = linkApplication.lookupServiceInstance(linkService.getServiceName());
		    	    
		    	    serviceLogger.debug("[{}] : using cached service instance [{}]", traceContext.getGUID(), serviceInstance);
		    	    
		    	    // The exception is built from the caller request's application and service
		    	    // names, not those of the link step that was missing.
		    	    if (serviceInstance == null) {
		    			throw new ServiceNotFoundException(request.application.getApplicationName(), request.service.getServiceName());
		    		}
		    		
		    		serviceLogger.debug("##Execute Link TRX with DomainId: [{}], TrxCd : [{}], appCd : [{}], svcCd : [{}], opNm : [{}], linkSeq : [{}]",
		    			linkFlowDetail.getDomainId(),
		    			linkFlowDetail.getTrxCd(),
		    			linkApplication.getApplicationName(),
		    			linkService.getServiceName(),
		    			linkOperation.getOperationName(),
		    			linkSequence	
		    		);
		    		
		    		// Link Input Check 선처리.
		    		if(linkFlowDetail.getInputCheckYn().equals(USE_YES) && linkFlowDetail.getInputCheckCtt() != null){
		    			//콤마마다 구분하여서  입력값 검증 필요함
		    			String[] inputCheckFieldList = linkFlowDetail.getInputCheckCtt().split(",");
		    			IOmmObject txRequestOmm = (IOmmObject) request.requestData;   
		    			
		    			for(String inputCheckField : inputCheckFieldList){
		    				//입력값에 null 또는 " " 인경우 처리안함 skip 하는 무시하고 처리함			
		    				inputCheckField = StringUtils.trimAllWhitespace(inputCheckField);
		    				serviceLogger.debug("input Check Field : [{}]", inputCheckField);
		    				
		    				if(txRequestOmm.get(inputCheckField) == null){
		    					serviceLogger.error("Input check error occured : [{}]", inputCheckField);
		    					continueFlag = true;
			    				break;
		    				}
		    			}
		    			
		    			if(continueFlag){
		    				serviceLogger.debug("TRX_CD[{}] is skip!!", linkFlowDetail.getTrxCd());
		    				continue;
		    			}
		    		}
		    		
					// Step 0 reuses the outer trace context and the original header, so its output
					// lands in the caller's own data container. Each later step gets a fresh
					// header copy, into which the original header's data-container entries are
					// put, and a new trace context.
					if(linkSequence == 0){
						
						targetTraceContext	= traceContext;
						targetHeader		= request.header;
						
					}else if(linkSequence > 0){
						// The new context is first named after the first step's controls and then
						// renamed to this step's application, service and operation further down.
						// The node, container, context and system mode are taken from the outer
						// context.
						targetTraceContext	= new ServiceTraceContextImpl(
								controls.getApplicationName() + "." + controls.getServiceName() + "." + controls.getOperationName(), 
								request.header.getUuid(), controls.getApplicationName(), controls.getServiceName(),
								controls.getOperationName(), linkApplication.getLogLevel(), request.header.getUserId(), 
								request.header.getRemoteAddr(), ServiceStatus.STARTED,
								System.currentTimeMillis(), -1, -1, traceContext.getNodeName(),
								traceContext.getContainerName(), traceContext.getContextName(), traceContext.getSystemMode(),
								linkService.getClassName(), linkOperation.getMethodName(), linkOperation.getMethodDescription());
						
						targetTraceContext.setMessageSource(traceContext.getMessageSource());
						// The copy is made from the original header each time. Its data container
						// then receives the original header's entries, including step 0's output,
						// before this step runs.
						targetHeader		= request.header.copy();
						targetHeader.getDataContainer().putAll(request.header.getDataContainer());
						
						//Link Transaction 처리 방법을 Service Link Parameter에 설정하여 interceptor에 전달한다.
						ServiceLinkParameter linkParam = new GenericServiceLinkParameter();
						
						// 1TX 가 아닌 경우 새 트랜젝션으로 표시한다.
						if(linkFlowDetail.getTranProcCd().equals("1TX")){
							// Only "1TX" marks the step as sharing the caller's transaction. Every
							// other processing code, including "NTX-R", marks it as new, matching
							// the rule serviceExecute applies when it asks for REQUIRES_NEW.
							linkParam.setNewTran(false);
						}else{
							linkParam.setNewTran(true);
						}
						
						linkParam.setTrxCd(linkFlowDetail.getTrxCd());
						linkParam.setCallType(ServiceLinkCallType.SYNC);
						linkParam.setLinkTrx(true);
						
						if (interceptor != null)
							interceptor.beforeExecution(request.header, targetHeader, linkParam, controls, targetTraceContext);
		
						// The interceptor runs first and may change the sequence; this then adds
						// one to whatever value the context holds.
						targetTraceContext.setServiceLinkSequence(targetTraceContext.getServiceLinkSequence() + 1);
						
						targetTraceContext.setApplicationName(linkApplication.getApplicationName());
						targetTraceContext.setServiceName(linkService.getServiceName());
						targetTraceContext.setServiceOperationName(linkOperation.getOperationName());
						
						
						targetTraceContext.setContextHeader(targetHeader);
						targetTraceContext.setDomainId(DomainUtils.getDomainId(targetHeader));
						
						// The callee gets whatever time the outer context has left, so a late step
						// cannot outlive the link's own deadline.
						long remainTimeout = Operationcontext.checkRemainTimeout(traceContext);
						
						serviceLogger.debug("callee trx({})'s timeout is setted [{}]", 
								linkFlowDetail.getTrxCd(), remainTimeout);
						targetTraceContext.setForcedTimeout(remainTimeout);
						
						ApplicationLogLevel subAppliedLogLevel = null;

						// The remote-address override and then the header override come from the
						// first step's controls and are read from the copied header. They take
						// effect only when the caller's level below is null.
						subAppliedLogLevel = controls.getAppliedLogLevel(targetHeader.getRemoteAddr());
						if(subAppliedLogLevel != null) {
							targetTraceContext.setLoggingLevel(subAppliedLogLevel);
						}
						subAppliedLogLevel = controls.getAppliedLogLevel(targetHeader);
						if(subAppliedLogLevel != null) {
							targetTraceContext.setLoggingLevel(subAppliedLogLevel);
						}
						
						serviceLogger.debug("caller loglevel : {}, calleeLoglevel : {}", traceContext.getLoggingLevel(), appliedLogLevel);
						
						// Replaces the variable with the caller's current level. Whenever that
						// level is set, it overrides both sub-level results above, so callees log
						// at the caller's level.
						appliedLogLevel = traceContext.getLoggingLevel();
						
						if(appliedLogLevel != null) {
							targetTraceContext.setLoggingLevel(appliedLogLevel);
						}
						
						serviceLogger.debug("caller loglevel : {}, calleeLoglevel : {}", traceContext.getLoggingLevel(), targetTraceContext.getLoggingLevel());
						
						if (interceptor != null)
							interceptor.postProcessAfterCreationContext(targetHeader, targetTraceContext);
					}
					
					String inputTypeName = linkOperation.getInputTypeName();
					// The input type is loaded through the step application's class loader and
					// created with newInstance, so it needs an accessible no-argument constructor.
					// Any failure here goes to the link's failure handling.
					inputTypeClass = StringUtils.hasLength(inputTypeName) ? linkApplication.getClassLoaderRef().getClassLoader().loadClass(inputTypeName) : null;
					
					// An operation with no input type name gets no request object, and nothing is
					// mapped for it.
					IOmmObject requestOmm = inputTypeClass == null ? null : (IOmmObject) inputTypeClass.newInstance();
					
					IOmmObject source = (IOmmObject)request.requestData;
					IOmmObject target = requestOmm;
					
					if(requestOmm == null){
						// no input to map
					}else if(linkFlowDetail.getInputMappingType().equals("B")){
						if(!source.getClass().getName().equals(target.getClass().getName())){
							throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), 
									"Input Mapping Type Converting Error. Source Class["+source.getClass().getName()+ "] / Target Class["+target.getClass().getName()+"]. TrxCd : [" + linkFlowDetail.getTrxCd() + "]");
						}
						autoOmmMapping(source, target);
					}else{
						if(linkFlowDetail.getInputMappingCtt() == null){
							throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "Link Input Mapping Content is null. TrxCd : [" + linkFlowDetail.getTrxCd() + "]");
						}
						// The link's own transaction code is passed as the start code, so mapping
						// entries that name it can read the original request instead of a stored
						// output.
						inputMapping(linkFlowMain.getLinkMainCd(), request.trxCode, source, target, linkApplication, targetHeader, linkFlowDetail.getInputMappingCtt());
					}
					serviceLogger.debug("service request Omm : {}", requestOmm);
					
					// Link Check Class Load.
					if(linkFlowDetail.getLinkBefCheckYn().equals(USE_YES) || linkFlowDetail.getLinkAftCheckYn().equals(USE_YES)){ 
						if(linkFlowDetail.getLinkCheckFqn() == null){
							throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "Link Check Fqn is null. TrxCd : [" + linkFlowDetail.getTrxCd() + "]");
						}else{
							linkCheckProcessor = (LinkCheckProcessor)linkApplication.getLightweightApplicationContext().getBean(linkFlowDetail.getLinkCheckFqn());
							if(linkCheckProcessor == null){
								throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "Link Check Fqn getBean Error. TrxCd : [" + linkFlowDetail.getTrxCd() + "]");
							}	
						}
					}
					
					boolean checkYn = false;
					
					// Call Link Before Check Bean.
					if(linkFlowDetail.getLinkBefCheckYn().equals(USE_YES)){
						try{
							checkYn = linkCheckProcessor.preHandle(requestOmm);
						}catch(Exception ex){
							throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "Return Exception in Link Before Check Bean.");
						}
			    		if(!checkYn)
			    			continue;
					}
					
					// execute the request
					ResolvedRequest resolvedRequest = new ResolvedRequest(linkApplication, linkService, linkOperation, targetHeader, requestOmm, null, null,RequestTrace.MessageType.FLD);
					resolvedRequest.trxCode = linkFlowDetail.getTrxCd();
					
					// The callee context is current only while the step runs. The finally restores
					// the outer context even on failure, so the failure handling and termination
					// logging use the outer context.
					ContextTrace.setLocalContext(targetTraceContext);
					try {
						result = serviceExecute(container, linkControls, linkApplication, targetTraceContext, logLevel, 
												serviceInstance, resolvedRequest, linkFlowDetail.getTranProcCd());
					} finally {
						ContextTrace.setLocalContext(traceContext);
					}
					//Link Check After Handle. (After Service Execution)
					if(linkFlowDetail.getLinkAftCheckYn().equals(USE_YES) && linkCheckProcessor != null){
						linkCheckProcessor.postHandle(requestOmm, (IOmmObject)result);
					}
					
					// linkCheckProcessor is reset per step, so only this step's bean gets
					// afterCompletion.
					if(linkCheckProcessor != null){
						linkCheckProcessor.afterCompletion(requestOmm, (IOmmObject)result, null);
					}

					//Send Response Omm/Data to header data container
					if(!linkFlowDetail.getOutputType().equals("D")){
						serviceLogger.debug("result : {}", result);
						targetHeader.getDataContainer().put(linkFlowDetail.getTrxCd() + "_out", result);
					}else{
						result = null;
					}
				}

				//Link Base Output Mapping.
				linkResult = targetHeader.getDataContainer().get(linkFlowMain.getLinkStartTrxCd() + "_out");
				if(linkResult == null){
					throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "Link Base Output is null");
				}
				
				// Output mapping type "B" returns the start transaction's output unchanged. Any
				// other type applies the JSON output mapping to that same object in place.
				if(!linkFlowMain.getLinkOutputMappingType().equals("B")){
					if(linkFlowMain.getLinkOutputMappingCtt() == null){
						throw new LinkTrxProcessException(linkFlowMain.getLinkMainCd(), "Link Output Mapping Content is null. LinkMainCd : ["+ linkFlowMain.getLinkMainCd() +"]");
					}
					outputMapping(linkFlowMain.getLinkMainCd(), (IOmmObject)linkResult, application, targetHeader, linkFlowMain.getLinkOutputMappingCtt());
				}
				
				// On success postLink gets a null exception; on failure the same bean is called
				// again below with the wrapped error.
				if(linkFlowMain.getLinkOutputCheckYn().equals(USE_YES) && linkOutputCheckProcessor != null){
					linkOutputCheckProcessor.postLink((IOmmObject)linkResult, null);
				}
				
			} catch (Throwable th) {
				
				// After Execution Check.
				if(linkFlowDetail != null && linkFlowDetail.getLinkBefCheckYn().equals(USE_YES) && linkCheckProcessor != null){
					try {
						linkCheckProcessor.afterCompletion((IOmmObject)request.requestData, (IOmmObject)result, new NestedCheckedException(th.getMessage(),th));
					} catch (Exception e) {
						th = e.getCause() != null ? e.getCause() : e;
					}
				}
				// If the output check bean's failure callback throws, its cause, or the exception
				// itself, becomes the reported error, in the same way as for the step check bean.
				try {
					if(linkFlowMain.getLinkOutputCheckYn().equals(USE_YES) && linkOutputCheckProcessor != null){
						linkOutputCheckProcessor.postLink((IOmmObject)linkResult, new NestedCheckedException(th.getMessage(),th));
					}
				} catch (Exception ex) {
					th = ex.getCause() != null ? ex.getCause() : ex;
				}
				isError = true;
				// Removes at most one wrapper of each nested kind. For example, a
				// NestedRuntimeException wrapping an SQLException is logged and rethrown as the
				// SQLException.
				if (th instanceof NestedRuntimeException && th.getCause() != null)
					th = th.getCause();
				if (th instanceof NestedCheckedException && th.getCause() != null)
				th = th.getCause();
				// Runs the bean-creation diagnosis only when debug output is on, judged by the
				// effective logLevel or, if that is null, by the logger.
				if((logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level()) ||
						(logLevel == null && serviceLogger.isDebugEnabled())) {
					// Walks the cause chain looking for a bean name or type reachable by
					// reflection. The walk stops at the first one for which the application stored
					// a non-empty bean-creation trace, and that trace is logged.
					Throwable cause = th;
					while(cause != null) {
						Method nmd = null;
						Method tmd = null;
						String beanName = null;
						String typeName = null;
						String beanCreationExceptionMessage = null;
						try {
							// getDeclaredMethod sees only methods declared on the cause's own
							// class and throws if one is absent, leaving that name and any later
							// one unread.
							nmd = cause.getClass().getDeclaredMethod("getBeanName");
							if(nmd != null) {
								beanName = (String) nmd.invoke(cause);
							}
							tmd = cause.getClass().getDeclaredMethod("getBeanType");
							if(tmd != null) {
								typeName = (String) tmd.invoke(cause);
							}
						}catch(Throwable mth) {
							// not a bean creation exception
						}
						// The bean name is preferred; the type name is used only when no name text
						// was found.
						beanName = StringUtils.hasText(beanName) ? beanName : StringUtils.hasText(typeName) ? typeName : null;
						if(StringUtils.hasText(beanName) && request.application.isStoredBeanCreationTrace(beanName)) {
							if(StringUtils.hasText(beanCreationExceptionMessage = request.application.loadBeanCreationTrace(beanName))) {
								serviceLogger.error("bean creation failed in application preparation time : {}", beanCreationExceptionMessage);
								break;
							}
						}

						cause = cause.getCause();
					}
				}
	
				// Trace elements are gathered only when the container enables them and a service
				// instance was reached. That instance's class loader supplies the metadata reader.
				if(container.isExceptionElementTrace() 
						&& request != null && request.application != null 
						&& serviceInstance != null) {
					TraceElement lastPaticipant = traceContext.getExceptionOccurredLastParticipant();
					/// Number 10 restriction 
					ApplicationClassLoader appClassLoader = (ApplicationClassLoader)serviceInstance.getClass().getClassLoader();
					StackTraceElement[] stacks = th.getStackTrace();
					LinkedList<TraceElement> traceElements = new LinkedList<TraceElement>();
					// Frames are walked from innermost to outermost. addFirst prepends, so the
					// finished list runs from outermost to innermost. Frames that are not
					// traceable have their cached metadata dropped, and metadata read errors are
					// ignored.
					for(StackTraceElement stack : stacks) {
						// -687432761 is the hash code of "executeServiceOperation"
						if((!container.checkIfExceptionElementTraceable(stack.getClassName(), appClassLoader.getResourceLoader()) 
								|| stack.getMethodName().hashCode() == -687432761 
								|| stack.getMethodName().equals("executeServiceOperation"))) {
							appClassLoader.getResourceLoader().removeMetadataReaderCache(stack.getClassName());
						} else {
							try {
							if(isTraceableResource(appClassLoader.getResourceLoader().getMetadataReader(stack.getClassName()).getAnnotationMetadata())) {
								traceElements.addFirst(new TraceElement(stack.getClassName(), stack.getMethodName(),
										stack.getFileName(), stack.getLineNumber()));
							}
							}catch(Throwable st) {}
						}
						// The list holds at most nine elements when a last participant exists,
						// leaving room for it to be appended, or ten otherwise.
						if((lastPaticipant != null && traceElements.size() > 8) || (lastPaticipant == null && traceElements.size() > 9))
							break;
					}
					if(lastPaticipant != null) {
						// Follows the cause chain of th down to its deepest cause. The identity
						// check only stops a cause that refers to itself directly.
						Throwable rootCause = null;
						
						Throwable cause = th.getCause();
						while(cause != null) {
							if(cause == rootCause)
								break;
							rootCause = cause;
							cause =  cause.getCause();
						}
						// The recorded last participant is appended only when its root-cause class
						// name matches the class of the root cause found here.
						if(lastPaticipant.getRootCauseExceptionClassName() != null && rootCause != null) {
							if(lastPaticipant.getRootCauseExceptionClassName().equals(rootCause.getClass().getName()))
								traceElements.add(traceContext.getExceptionOccurredLastParticipant());
						}
					}
					
					// Stored on the original header, not a step copy, so the caller sees the
					// trace.
					request.header.setTraceElements(traceElements);
					serviceLogger.debug("traceElements is {}", request.header.getTraceElements());
				} 
				
				serviceLogger.error(th.getMessage(), th);
				
				// Resolves the error messages into the caller's header before the exception leaves
				// this method.
				ResolvedResponse.resolveExceptionMessages(request.header, th);
				
				// RuntimeExceptions are wrapped as NestedRuntimeException and Errors are rethrown
				// unchanged. Everything else becomes NestedCheckedException. The outer catch
				// receives all three.
				if (th instanceof RuntimeException) 
					throw new NestedRuntimeException(th.getMessage(), th);
				
				if (th instanceof Error)
					throw (Error) th;

				throw new NestedCheckedException(th.getMessage(), th);
	
			}
		}catch(Throwable e){
			try {
				if ((logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level()) ||
						(logLevel == null && serviceLogger.isDebugEnabled())) {
					// The header and response details are labelled with the caller request's
					// application, service and operation, not those of a step.
					serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].",
							request.application.getApplicationName(), request.service.getServiceName(),
							request.serviceOperation.getOperationName(), request.header);
					if (result != null) {
						serviceLogger.debug("service [{}/{}/{}]'s response data is [{}].",
								request.application.getApplicationName(), request.service.getServiceName(),
								request.serviceOperation.getOperationName(), linkResult);
					}
				}
				
				// isError is true on this path when the inner catch ran, so the outer context is
				// marked error-terminated before the termination line is logged.
				if (isError) {
					traceContext.setCurrentStatus(ServiceStatus.ERROR_TERMINATED);
					traceContext.setTerminatedTime(System.currentTimeMillis());
					serviceLogger.info(ERROR_TEMINATION_INFORMATION, new Object[] {traceContext.getGUID(), request.application.getApplicationName(), request.service.getServiceName(),
							request.serviceOperation.getOperationName(), traceContext.getElapsedTime(), traceContext.getOperationElapsedTime()
							, LApplicationContext.isAccruedataaccesstime()?traceContext.getDataAccessTime():""
							, LApplicationContext.isAccrueruleaccesstime()?traceContext.getRuleAccessTime():""
							, LApplicationContext.isAccrueinterfaceaccesstime()?traceContext.getInterfaceTime():""
							, LApplicationContext.isAccruebeanfactoryaccesstime()?traceContext.getBeanfactoryAccessTime():""});
				}else {
					traceContext.setCurrentStatus(ServiceStatus.NORMAL_TERMINATED);
					traceContext.setTerminatedTime(System.currentTimeMillis());
					serviceLogger.info(NORMAL_TEMINATION_INFORMATION, new Object[] {traceContext.getGUID(), request.application.getApplicationName(), request.service.getServiceName(),
							request.serviceOperation.getOperationName(), traceContext.getElapsedTime(), traceContext.getOperationElapsedTime()
							, LApplicationContext.isAccruedataaccesstime()?traceContext.getDataAccessTime():""
							, LApplicationContext.isAccrueruleaccesstime()?traceContext.getRuleAccessTime():""
							, LApplicationContext.isAccrueinterfaceaccesstime()?traceContext.getInterfaceTime():""
							, LApplicationContext.isAccruebeanfactoryaccesstime()?traceContext.getBeanfactoryAccessTime():""});
				}
				
				// The output tag shows the last kept step result, not the returned link result.
				ServiceLogTagHelper.logTag("SVCOT", "", result != null ? result.toString() : "");
				ServiceLogTagHelper.logTag("SVCED", "", StringUtils.hasLength(request.trxCode) ? request.trxCode : 
					(traceContext.getApplicationName() + "/" + traceContext.getServiceName() + "/" + traceContext.getServiceOperationName()));
		
				// The outer transaction is settled only if it was begun and not already completed.
				// A failure before it was opened leaves status null, and nothing is committed or
				// rolled back.
				if (status != null && !status.isCompleted()) {
					if (isError)
						tm.rollback(status);
					else
						tm.commit(status);
				}
			}finally {
			
				// Cleanup runs even if logging or the commit or rollback above throws, so no
				// thread-local state outlives the call.
				if (request.application != null)
					request.application.dirtyClear();
				
				TransactionUtilManager.clear();
				
				ApplicationContextTrace.removeCurrentApplication();
				ContextTrace.removeLocalContext();
				// remove the log tag(MDC) after this logging 
				MDC.clear();
				org.slf4j.MDC.clear();
			}
			// The exception from the inner catch, already wrapped there, is what leaves the
			// method.
			throw e;
		}
		
		// Success-path finish. isError is still false here, so the outer transaction is committed;
		// a commit failure still reaches the finally before propagating.
		try {
			// finish the transaction.
			if ((logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level()) ||
					(logLevel == null && serviceLogger.isDebugEnabled())) {
				serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].",
						request.application.getApplicationName(), request.service.getServiceName(),
						request.serviceOperation.getOperationName(), request.header);
				if (result != null) {
					serviceLogger.debug("service [{}/{}/{}]'s response data is [{}].",
							request.application.getApplicationName(), request.service.getServiceName(),
							request.serviceOperation.getOperationName(), linkResult);
				}
			}
			
			if (isError) {
				traceContext.setCurrentStatus(ServiceStatus.ERROR_TERMINATED);
				traceContext.setTerminatedTime(System.currentTimeMillis());
				serviceLogger.info(ERROR_TEMINATION_INFORMATION, new Object[] {traceContext.getGUID(), request.application.getApplicationName(), request.service.getServiceName(),
						request.serviceOperation.getOperationName(), traceContext.getElapsedTime(), traceContext.getOperationElapsedTime()
						, LApplicationContext.isAccruedataaccesstime()?traceContext.getDataAccessTime():""
						, LApplicationContext.isAccrueruleaccesstime()?traceContext.getRuleAccessTime():""
						, LApplicationContext.isAccrueinterfaceaccesstime()?traceContext.getInterfaceTime():""
						, LApplicationContext.isAccruebeanfactoryaccesstime()?traceContext.getBeanfactoryAccessTime():""});
			}else {
				traceContext.setCurrentStatus(ServiceStatus.NORMAL_TERMINATED);
				traceContext.setTerminatedTime(System.currentTimeMillis());
				serviceLogger.info(NORMAL_TEMINATION_INFORMATION, new Object[] {traceContext.getGUID(), request.application.getApplicationName(), request.service.getServiceName(),
						request.serviceOperation.getOperationName(), traceContext.getElapsedTime(), traceContext.getOperationElapsedTime()
						, LApplicationContext.isAccruedataaccesstime()?traceContext.getDataAccessTime():""
						, LApplicationContext.isAccrueruleaccesstime()?traceContext.getRuleAccessTime():""
						, LApplicationContext.isAccrueinterfaceaccesstime()?traceContext.getInterfaceTime():""
						, LApplicationContext.isAccruebeanfactoryaccesstime()?traceContext.getBeanfactoryAccessTime():""});
			}
			
			ServiceLogTagHelper.logTag("SVCOT", "", result != null ? result.toString() : "");
			ServiceLogTagHelper.logTag("SVCED", "", StringUtils.hasLength(request.trxCode) ? request.trxCode : 
				(traceContext.getApplicationName() + "/" + traceContext.getServiceName() + "/" + traceContext.getServiceOperationName()));
	
			if (status != null && !status.isCompleted()) {
				if (isError)
					tm.rollback(status);
				else
					tm.commit(status);
			}
		}finally {
		
			if (request.application != null)
				request.application.dirtyClear();
			
			TransactionUtilManager.clear();
			
			ApplicationContextTrace.removeCurrentApplication();
			ContextTrace.removeLocalContext();
			// remove the log tag(MDC) after this logging 
			MDC.clear();
			org.slf4j.MDC.clear();
		}

		// The start transaction's output, possibly changed in place by output mapping, cast to
		// whatever type the caller expects.
		return (T) linkResult;
	}
	
	/**
	 * 연계 상세 거래 하나를 실행한다. trxProcCd 가 "1TX" 가 아니면 새 트랜젝션(REQUIRES_NEW)으로 실행하며,
	 * "NTX-R" 인 경우에는 정상 종료시에도 롤백한다.
	 * 실행 전후로 시스템 및 애플리케이션 pre/post processor 를 호출하고, 에러 발생시 onException 을 호출한다.
	 */
	public static <T> T serviceExecute(ApplicationContainer container, ControlParameters controls, Application application,
			ServiceTraceContextImpl traceContext, ApplicationLogLevel logLevel, ContainerManagedService serviceInstance, ResolvedRequest request, String trxProcCd)
			throws Exception, NestedRuntimeException, NestedCheckedException {
		// Holds the operation's result; the error callbacks are given null when the operation
		// never returned.
		T result = null;
		List<SystemPostProcessor> sysPostProcessors = null;
		boolean isError = false;
		TransactionStatus status = null; 
		PlatformTransactionManager tm = null;
		
		try {
			
			try {
				// A transaction is opened for any code other than "1TX", including null, or when
				// the controls force one. A forced "1TX" step uses default attributes without
				// REQUIRES_NEW.
				if (!"1TX".equals(trxProcCd) || controls.isForcedTransactional()) {
					tm = TransactionManagerFactory.getPlatformJtaTransactionManager();
					TransactionAttributes attributes = TransactionAttributes.defaultTransactionAttributes();
					if (controls.getForcedTimeout() > 0) {
						attributes.setTimeoutAttribute(controls.getForcedTimeout());
					}
					if(!"1TX".equals(trxProcCd)){
						// Propagation Rule을 다른 트랜젝션과 독립적으로 수정한다.
						// 새로운 트랜젝션 진행시 기존 커넥션과 상관없이 독립적으로 처리한다.
						attributes.setPropagationAttribute(Propagation.REQUIRES_NEW); 
					}
					// Opened before the pre-processors run, so their work belongs to the step's
					// transaction when there is one.
					status = tm.getTransaction(attributes);
				}
				
				List<SystemPreProcessor> sysPreProcessors = container.getPreProcessors();
				
				// A system pre-processor that refuses the service aborts the step before any later
				// pre-processor or the operation runs.
				for (SystemPreProcessor proc : sysPreProcessors) {
					if (!proc.checkIfRunnableService(controls)) {
						throw new RestrictedServiceOperationException(request.service.getServiceName(),
								request.serviceOperation.getOperationName(), traceContext.getCurrentStatus(), 
								traceContext.getCurrentStatusDescription(), null);
					}
					proc.preProcess(traceContext, request.header, (IOmmObject) request.requestData);
				}
			
				// Application pre-processors come from the step request's application, after all
				// system pre-processors.
				List<PreProcessor> preProcessors = request.application.getPreProcessors();
				for (PreProcessor proc : preProcessors) {
					proc.preProcess(traceContext, request.header, (IOmmObject) request.requestData);
				}
		
				if ((logLevel != null && ApplicationLogLevel.DEBUG.level() >= logLevel.level()) ||
						(logLevel == null && serviceLogger.isDebugEnabled())) {
					serviceLogger.debug("service [{}/{}/{}]'s header data is [{}].",
							request.application.getApplicationName(), request.service.getServiceName(),
							request.serviceOperation.getOperationName(), request.header);
					serviceLogger.debug("service [{}/{}/{}]'s request data is [{}].",
							request.application.getApplicationName(), request.service.getServiceName(),
							request.serviceOperation.getOperationName(), request.requestData);
				}
				
				// Operation timing covers only the service call, not the pre- or post-processing.
				traceContext.setOperationStartedTime(System.currentTimeMillis());
				result = serviceInstance.executeServiceOperation(request.serviceOperation.getOperationName(), 
															request.requestData);
				traceContext.setOperationTerminatedTime(System.currentTimeMillis());
			
				// Post-processors run application first, then system, and only after a successful
				// call.
				List<PostProcessor> postProcessors = request.application.getPostProcessors();
				for (PostProcessor proc : postProcessors) {
					proc.postProcess(traceContext, request.header, (IOmmObject) request.requestData, (IOmmObject) result);
				}
				
				sysPostProcessors = container.getPostProcessors();
					
				for (SystemPostProcessor proc : sysPostProcessors) {
					proc.postProcess(traceContext, request.header, (IOmmObject) request.requestData, (IOmmObject) result);
				}
	
			} catch (Throwable th) {
			
				// The failure path notifies the system post-processors of the application
				// parameter, not the container's. Exceptions from business onException propagate
				// and replace th, while those from system processors are logged and swallowed.
				isError = true;
				serviceLogger.error(th.getMessage(), th);
				
				List<PostProcessor> postProcessors = application.getPostProcessors();
				for (PostProcessor proc : postProcessors) {
					if (proc instanceof BizPostprocessor) {
						((BizPostprocessor) proc).onException(traceContext, request.header, 
								(IOmmObject) request.requestData, (IOmmObject) result, th);
					}
				}
				sysPostProcessors = application.getSystemPostProcessors();
				if(sysPostProcessors != null && sysPostProcessors.size() > 0) {
					for (SystemPostProcessor proc : sysPostProcessors) {
						try {
							proc.onException(traceContext, request.header, (IOmmObject) request.requestData, 
									(IOmmObject) result, th);
						}catch(Throwable fth) {
							serviceLogger.error("system post process onException processing is failed.", fth);
						}
					}
				}
				
				// Rethrown so the outer catch can roll back the step's own transaction before the
				// error reaches the link loop.
				throw th;
			}
		}catch(Throwable e) {
			try {
				// Settles only a transaction opened by this method; "1TX" steps without forced
				// transactions leave status null and defer to the link's outer transaction.
				if (status != null && !status.isCompleted()) {
					if (isError)
						tm.rollback(status);
					else if("NTX-R".equals(trxProcCd))
						tm.rollback(status);
					else
						tm.commit(status);
				}
			
			}catch(Throwable th) {
				// A failed commit or rollback is reported to the application's system
				// post-processors. The transaction error then replaces the original exception.
				serviceLogger.error("Transaction processing is failed.", th);
				sysPostProcessors = application.getSystemPostProcessors();
				if(sysPostProcessors != null && sysPostProcessors.size() > 0) {
					for (SystemPostProcessor proc : sysPostProcessors) {
						try {
							proc.onException(traceContext, request.header, (IOmmObject) request.requestData, 
									(IOmmObject) result, th);
						}catch(Throwable fth) {
							serviceLogger.error("system post process onException processing is failed.", fth);
						}
					}
				}
				throw th;
			}
				
			throw e;
		}
		
		// Success-path finish. "NTX-R" rolls back its REQUIRES_NEW transaction even though the
		// operation succeeded, while the result is still returned and stored. Any other code with
		// a transaction commits.
		try {
			// finish the transaction.
		
			if (status != null && !status.isCompleted()) {
				if (isError)
					tm.rollback(status);
				else if("NTX-R".equals(trxProcCd))
					tm.rollback(status);
				else
					tm.commit(status);
			}
		
		}catch(Throwable th) {
			// Commit failures get the same reporting and rethrow as on the failure path.
			serviceLogger.error("Transaction processing is failed.", th);
			sysPostProcessors = application.getSystemPostProcessors();
			if(sysPostProcessors != null && sysPostProcessors.size() > 0) {
				for (SystemPostProcessor proc : sysPostProcessors) {
					try {
						proc.onException(traceContext, request.header, (IOmmObject) request.requestData, 
								(IOmmObject) result, th);
					}catch(Throwable fth) {
						serviceLogger.error("system post process onException processing is failed.", fth);
					}
				}
			}
			throw th;
		}
		
		// Returned to execute, which passes it to the after-check and stores it unless the output
		// type is "D".
		return result;
	}
	
	/**
	 * True when any candidate annotation is present on the class, directly or as a
	 * meta-annotation; false for a class with none.
	 */
	private static boolean isTraceableResource(AnnotationMetadata metadata) {
		boolean result = false;
		for(String candidate : traceableCandidateAnnotations) {
			if(metadata.hasAnnotation(candidate) || metadata.hasMetaAnnotation(candidate)) {
				result = true;
				break;	
			}
		}
		return result;
	}
	
	/**
	 * Parses the JSON mapping into messages and applies them in order, so later messages can
	 * overwrite fields set by earlier ones. A message whose source equals the start code reads the
	 * original request when inout is "in" or absent, and that output otherwise. Any other source
	 * reads "<source>_out" from the step header, and a missing source fails the step. Type "A"
	 * auto-copies fields, "R" loads the named mapper through the application's class loader, and
	 * other types are ignored.
	 */
	private static void inputMapping(String linkMainCd, String startTrxCd, IOmmObject startTxRequestOmm, 
			IOmmObject linkServiceRequestOmm, Application application, ContextHeader header, String mapperJson) throws Exception {
		
		ObjectMapper objectMapper = null;
		List<GenericServiceLinkMapperMessage> messages = null;
		
		try {
			objectMapper = new ObjectMapper();
			// A JSON parse error propagates out and fails the link.
			messages = objectMapper.readValue(mapperJson, new TypeReference<List<GenericServiceLinkMapperMessage>>(){});
			objectMapper = null;
		}catch(Throwable e) {
			objectMapper = null;
			throw e;
		}
		
		IOmmObject source = null;
		
		for(GenericServiceLinkMapperMessage message : messages) {
			if(message.getSource().equals(startTrxCd)){
				String inout = "in";
				if(message.getInout() != null) inout = message.getInout();
				if(inout.equals("in")){
					source = startTxRequestOmm;
				}else{
					source = (IOmmObject)header.getDataContainer().get(message.getSource() + "_out");
				}
			}else{
				source = (IOmmObject)header.getDataContainer().get(message.getSource() + "_out");
			}
			
			if(source == null){
				throw new LinkTrxProcessException(linkMainCd, "Link Input Mapping Source is null. Link Mapping Source TrxCd : [" + message.getSource() + "].");
			}
			
			String mapperType = message.getType();
			if(mapperType.equals("A")) {
				autoOmmMapping(source, linkServiceRequestOmm);
			}else if(mapperType.equals("R")) {
				if(message.getMap() == null){
					throw new LinkTrxProcessException(linkMainCd, "Link Input Mapping Information is null.");
				}
				Class<?> mapperClass = application.getClassLoaderRef().getClassLoader().loadClass(message.getMap());
				IOmmMapper<IOmmObject, IOmmObject> mapper  = (IOmmMapper<IOmmObject, IOmmObject>) mapperClass.newInstance();
				// The mapper's return value becomes the target for the later messages in this
				// call; execute keeps the object it created.
				linkServiceRequestOmm = mapper.map(source,linkServiceRequestOmm);
			}
		}
	}
	
	/**
	 * Same message format as inputMapping, but every source is a stored "<source>_out" entry. A
	 * missing source is logged at debug and skipped instead of failing. The returned link output
	 * is changed in place.
	 */
	private static void outputMapping(String linkMainCd, IOmmObject startTxResponseOmm, Application application, ContextHeader header, String mapperJson) throws Exception {
		
		ObjectMapper objectMapper = null;
		List<GenericServiceLinkMapperMessage> messages = null;
		
		try {
			objectMapper = new ObjectMapper();
			messages = objectMapper.readValue(mapperJson, new TypeReference<List<GenericServiceLinkMapperMessage>>(){});
			objectMapper = null;
		}catch(Throwable e) {
			objectMapper = null;
			throw e;
		}
		
		IOmmObject source = null;
		
		for(GenericServiceLinkMapperMessage message : messages) {
			source = (IOmmObject)header.getDataContainer().get(message.getSource() + "_out");
			
			if(source == null){
				serviceLogger.debug("Mapping Skip. MapId : {}. Because Output Mapping Source Object is null. Output TrxCode : {}",
						message.getMap(),message.getSource());
				continue;
			}
			
			String mapperType = message.getType();
			if(mapperType.equals("A")) {
				autoOmmMapping(source, startTxResponseOmm);
			}else if(mapperType.equals("R")) {
				if(message.getMap() == null){
					throw new LinkTrxProcessException(linkMainCd, "Link Output Mapping Information is null.");
				}
				Class<?> mapperClass = application.getClassLoaderRef().getClassLoader().loadClass(message.getMap());
				IOmmMapper<IOmmObject, IOmmObject> mapper  = (IOmmMapper<IOmmObject, IOmmObject>) mapperClass.newInstance();
				// The mapper's return value is used as the target for the later messages in this
				// call; execute keeps its own reference to the link output.
				startTxResponseOmm = mapper.map(source, startTxResponseOmm);
			}
		}
	}
	
	/**
	 * Both objects must also implement FieldInfo. The target's field names drive the copy, and a
	 * present key is copied even when its value is null. For example, source {a=1, b=2} and target
	 * fields [a, c] set a to 1 and leave c unchanged.
	 */
	private static void autoOmmMapping(IOmmObject source, IOmmObject target) {
		
		FieldInfo targetOmmFieldInfo = (FieldInfo)target;
		List<String> targetOmmFieldNames = targetOmmFieldInfo.getFieldNames();	
		FieldInfo sourceOmmFieldInfo = (FieldInfo)source;
		Map<String,Object> sourceFieldValueMap = sourceOmmFieldInfo.getFieldValues();
		
		for(String fieldName : targetOmmFieldNames){
			try{
				// Only target fields present in the source are assigned, so a field missing from
				// the source keeps its value. A field whose set throws keeps its value.
				if(!sourceFieldValueMap.containsKey(fieldName))
					continue;
				target.set(fieldName, sourceFieldValueMap.get(fieldName));
			}catch(Exception ex){
				// fields that cannot be set are skipped
			}
		}
	}	
}
