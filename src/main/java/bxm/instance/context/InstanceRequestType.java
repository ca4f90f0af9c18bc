/*
 * Holds the request-type settings as a plain bean. It stores the header, request and response
 * resolver, trace, request interceptor, service-executor interceptor and exception resolver class
 * names as strings, plus the image-logging and trace-element flags. Setters fill it and the
 * RequestType getters read it back. Nothing is validated or class-loaded here, so unset names read
 * as null and unset flags as false.
 */
package bxm.instance.context;

/**
 * 입력받은 발송요청 유형 정보를 저장하는 클래스.
 * 
 */
public class InstanceRequestType implements RequestType {

	/**
	 * 요청 헤더 클래스 이름.
	 */
	private String headerClassName;

	private boolean imageLogging;

	/**
	 * The class names are kept as unresolved text; a wrong or missing name only shows up when some
	 * caller tries to load it.
	 */
	private String requestResolverClassName;

	private String responseResolverClassName;

	private String requestTraceClassName;

	private String requestInterceptorClassName;

	/**
	 * This flag is read through isTraceElement, which RequestType does not declare, so code that
	 * holds only the interface cannot see it.
	 */
	private boolean traceElement;

	private String serviceExecutorInterceptorClassName;

	private String exceptionResolverClassName;

	/**
	 * [GETTER] 요청 헤더
	 * 
	 * @return 요청 헤더 클래스이름
	 */
	@Override
	public String getHeaderClassName() {
		return headerClassName;
	}

	/**
	 * [SETTER] 요청 헤더 클래스 이름을 설정한다.
	 * 
	 * @param classname
	 *            헤더 클래스 이름.
	 */
	public void setHeaderClassName(String classname) {
		headerClassName = classname;
	}

	@Override
	public boolean isImageLogging() {
		return imageLogging;
	}

	public void setImageLogging(boolean imageLogging) {
		this.imageLogging = imageLogging;
	}

	@Override
	public String getRequestResolverClassName() {
		return requestResolverClassName;
	}

	public void setRequestResolverClassName(String requestResolverClassName) {
		this.requestResolverClassName = requestResolverClassName;
	}

	@Override
	public String getResponseResolverClassName() {
		return responseResolverClassName;
	}

	public void setResponseResolverClassName(String responseResolverClassName) {
		this.responseResolverClassName = responseResolverClassName;
	}

	@Override
	public String getRequestTraceClassName() {
		return requestTraceClassName;
	}

	public void setRequestTraceClassName(String requestTraceClassName) {
		this.requestTraceClassName = requestTraceClassName;
	}

	@Override
	public String getRequestInterceptorClassName() {
		return requestInterceptorClassName;
	}

	public void setRequestInterceptorClassName(String requestInterceptorClassName) {
		this.requestInterceptorClassName = requestInterceptorClassName;
	}

	public boolean isTraceElement() {
		return traceElement;
	}

	public void setTraceElement(boolean traceElement) {
		this.traceElement = traceElement;
	}

	@Override
	public String getServiceExecutorInterceptorClassName() {
		return serviceExecutorInterceptorClassName;
	}

	public void setServiceExecutorInterceptorClassName(String serviceExecutorInterceptorClassName) {
		this.serviceExecutorInterceptorClassName = serviceExecutorInterceptorClassName;
	}

	@Override
	public String getExceptionResolverClassName() {
		return exceptionResolverClassName;
	}

	public void setExceptionResolverClassName(String exceptionResolverClassName) {
		this.exceptionResolverClassName = exceptionResolverClassName;
	}
}
