/*
 * Declares the read-only request-type settings, mostly implementation class names, plus integer
 * request format codes for XML and FLD.
 */
package bxm.instance.context;

public interface RequestType {

	public static final int REQUEST_FORMAT_XML = 34;

	public static final int REQUEST_FORMAT_FLD = 35;

	/**
	 * [GETTER] 요청 헤더
	 * 
	 * @return 헤더 구현체 클래스이름
	 */
	String getHeaderClassName();

	boolean isImageLogging();

	String getRequestResolverClassName();

	String getResponseResolverClassName();

	String getRequestTraceClassName();

	String getRequestInterceptorClassName();

	String getServiceExecutorInterceptorClassName();

	String getExceptionResolverClassName();
}
