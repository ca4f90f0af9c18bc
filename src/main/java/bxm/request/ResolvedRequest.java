/*
 * Holds one resolved request: routing targets, header, decoded body and trace settings, all as
 * public fields. Each shorter constructor delegates to the next longer one with null for the
 * arguments it omits. The longest one stores everything, sets trace defaults and calls initialize,
 * which unwraps a nested exception and may let an ExceptionResolver write messages into the
 * header. requestTime, nodeName, containerName, contextName and healthCheckTran are not set by any
 * constructor and stay at their defaults until a caller assigns them.
 */
package bxm.request;

import bxm.app.Application;
import bxm.instance.NestedCheckedException;
import bxm.instance.NestedRuntimeException;
import bxm.request.support.IOmmFieldType;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import java.util.Map;

/** 
 * ResolvedRequest.
 */
@SuppressWarnings({"rawtypes", "javadoc"})
public class ResolvedRequest {
	/** request time */
	public long requestTime;
	/** context header */
	public ContextHeader header;
	/** request data object */
	public Object requestData;
	/** application instance */
	public Application application;
	/** service instance */
	public Service service;
	/** operation instance */
	public ServiceOperation serviceOperation;
	/** transaction code */
	public String trxCode;
	/** online trace trx type */
	public String linkTrxTypeCd;
	/** online trace control fqn */
	public String linkCtrlFqn;
	/** server node name */
	public String nodeName;
	/** server container name */
	public String containerName;
	/** process context name */
	public String contextName;
	/**
	 * request header property field 
	 */
	public Map<String, IOmmFieldType> requestProperties;
	/**
	 * response header property field
	 */
	public Map<String, IOmmFieldType> responseProperties;
	/** message type*/
	public RequestTrace.MessageType messageType	= RequestTrace.MessageType.CHAR;
	/** for fixed length encoding*/
	public String encoding;
	/** for health check*/
	public boolean healthCheckTran;
	/** already happended exception*/
	private Throwable exception;
	/** exception resolver*/
	private ExceptionResolver exResolver;

	/**
	 * ResolvedRequest
	 */
	public ResolvedRequest(Application application,
			Service service, ServiceOperation operation,
			ContextHeader cheader, Object requestData,
			RequestTrace.MessageType type) {
		// Passes null property maps; the chained constructors then add null encoding, exception
		// and resolver, so no exception handling happens on this path.
		this(application, service, operation, cheader, requestData,
				null, null, type);
	}
	/**
	 * ResolvedRequest
	 */
	public ResolvedRequest(Application application,
			Service service, ServiceOperation operation,
			ContextHeader cheader, Object requestData,
			Map<String, IOmmFieldType> requestProperties, Map<String, IOmmFieldType> responseProperties,
			RequestTrace.MessageType type) {
		this(application, service, operation, cheader, requestData, requestProperties, responseProperties,
				type, null);
	}
	/**
	 * ResolvedRequest
	 */
	public ResolvedRequest(Application application,
			Service service, ServiceOperation operation,
			ContextHeader cheader, Object requestData,
			Map<String, IOmmFieldType> requestProperties, Map<String, IOmmFieldType> responseProperties,
			RequestTrace.MessageType type, String encoding) {
		this(application, service, operation, cheader, requestData, requestProperties, responseProperties,
				type, encoding, null, null);
	}
	/**
	 * ResolvedRequest
	 */
	public ResolvedRequest(Application application,
			Service service, ServiceOperation operation,
			ContextHeader cheader, Object requestData,
			Map<String, IOmmFieldType> requestProperties, Map<String, IOmmFieldType> responseProperties,
			RequestTrace.MessageType type, String encoding, Throwable th, ExceptionResolver exResolver) {
		// A null type is stored as given, which replaces the CHAR default of messageType.
		this.application		= application;
		this.service			= service;
		this.serviceOperation	= operation;
		this.header				= cheader;
		this.requestData		= requestData;
		this.requestProperties	= requestProperties;
		this.responseProperties	= responseProperties;
		this.messageType		= type;
		this.encoding			= encoding;
		this.exception			= th;
		// Trace defaults: empty transaction code and control name, and link type "B".
		this.trxCode			= "";
		this.linkTrxTypeCd		= "B";
		this.linkCtrlFqn		= "";
		this.exResolver			= exResolver;
		// initialize reads exception, header and exResolver, so it must run after all three are
		// assigned.
		initialize();
	}
	/** unwraps nested exceptions and resolves their messages into the header */
	private void initialize() {
		// Only one level is unwrapped. A NestedRuntimeException wrapping an IOException becomes
		// the IOException, while a nested exception with no cause is kept as is.
		this.exception = (this.exception != null && (this.exception instanceof NestedCheckedException
				|| this.exception instanceof NestedRuntimeException)
				&& this.exception.getCause() != null) ? this.exception.getCause() : this.exception;
		// The isErrorMessageProcessed check stops messages from being resolved twice. Whenever an
		// exception is passed, the header must be non-null.
		if (this.exception != null && !this.header.isErrorMessageProcessed() && this.exResolver != null) {
			this.exResolver.resolveExceptionMessages(this.header, this.exception);
		}
	}

	/**
	 * @return exception.
	 */
	public Throwable getExistingException() {
		// Returns the exception after unwrapping, not the one originally passed.
		return this.exception;
	}
	/**
	 * @param src - source request.
	 */
	public void copy(ResolvedRequest src) {
		// Every field is copied by reference, so header, requestData and both maps are shared with
		// src. initialize is not rerun, so the resolver is not called again.
		this.requestTime			= src.requestTime;
		this.header					= src.header;
		this.requestData			= src.requestData;
		this.application			= src.application;
		this.service				= src.service;
		this.serviceOperation		= src.serviceOperation;
		this.trxCode				= src.trxCode;
		this.linkTrxTypeCd			= src.linkTrxTypeCd;
		this.linkCtrlFqn			= src.linkCtrlFqn;
		this.nodeName				= src.nodeName;
		this.containerName			= src.containerName;
		this.contextName			= src.contextName;
		this.requestProperties		= src.requestProperties;
		this.responseProperties		= src.responseProperties;
		this.messageType			= src.messageType;
		this.encoding				= src.encoding;
		this.healthCheckTran		= src.healthCheckTran;
		this.exception				= src.exception;
		this.exResolver				= src.exResolver;
	}
}
