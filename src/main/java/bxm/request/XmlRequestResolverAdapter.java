/*
 * Leaves XML request parsing to subclasses and passes serialized-object and fixed-length requests
 * to a SerializedRequestResolver and a FixedLengthDataRequestResolver that each adapter instance
 * creates for itself.
 */
package bxm.request;

import bxm.container.ApplicationContainer;

import java.io.InputStream;

/**
 * アダプタクラス。
 * XMLリクエストの解決はサブクラスで実装し、それ以外の形式は各リゾルバへ委譲する。
 */
@SuppressWarnings("deprecation")
@Deprecated
public abstract class XmlRequestResolverAdapter implements RequestResolver {

    /**
     * Reused for every call on this adapter; its only state is a logger, so concurrent requests
     * don't interfere through it.
     */
    private SerializedRequestResolver serializedRequestResolver =
    	 new SerializedRequestResolver();

    private FixedLengthDataRequestResolver fixedLengthDataRequesteResolver =
     	 new FixedLengthDataRequestResolver();

   /*
    * (非 Javadoc)
    * @see bxm.request.RequestResolver#resolveXmlRequest(java.lang.Class, java.io.InputStream, java.lang.String, bxm.container.ApplicationContainer, java.lang.String)
    */
    @SuppressWarnings("javadoc")
    @Override
    public abstract ResolvedRequest resolveXmlRequest(Class<?> headerclass, InputStream inStream,
            String charSet, ApplicationContainer container, String remoteAddr)
            throws Exception;

    /*
     * (非 Javadoc)
     * @see bxm.request.RequestResolver#resolveSerializedObjectRequest(java.lang.Class, java.io.InputStream, bxm.container.ApplicationContainer, java.lang.String)
     */
	@Override
	public ResolvedRequest resolveSerializedObjectRequest(Class<?> headerclass,
			InputStream inStream, ApplicationContainer container,
			String remoteAddr) throws Exception {

		// Arguments pass through unchanged, so the delegate's rules apply, such as reading the
		// body with the application's class loader.
		return serializedRequestResolver.resolveSerializedObjectRequest(headerclass, inStream, container, remoteAddr);
	}

    /*
     * (非 Javadoc)
     * @see bxm.request.RequestResolver#resolveFldRequest(java.lang.Class, java.io.InputStream, java.lang.String, bxm.container.ApplicationContainer, java.lang.String)
     */
	@Override
	public ResolvedRequest resolveFldRequest(Class<?> headerclass,
			InputStream inStream, String charSet,
			ApplicationContainer container, String remoteAddr) throws Exception {

		return fixedLengthDataRequesteResolver.resolveFldRequest(headerclass, inStream, charSet, container, remoteAddr);
	}

}
