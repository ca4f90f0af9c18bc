/*
 * Leaves XML response building to subclasses and sends fixed-length and serialized-object
 * responses to resolvers that each adapter instance creates for itself. setHeaderFieldProperties
 * is not implemented here, so every concrete subclass must provide it as well.
 */
package bxm.request;

import java.io.OutputStream;

/**
 * アダプタクラス
 *
 */
@SuppressWarnings("deprecation")
public abstract class XmlResponseResolverAdapter implements ResponseResolver {

    /**
     * Writes the header, then the body if there is one, with Java serialization, and closes the
     * caller's stream when it is done.
     */
    private SerializedResponseResolver serializedResponseResolver = new SerializedResponseResolver();

    private FixedLengthDataResponseResolver fixedLengthDataResponseResolver = new FixedLengthDataResponseResolver();

    /**
     * レスポンスXMLを構築する。
     *
     * @param request
     * @param response
     * @param outStream
     * @param charSet
     * @throws Exception
     */
    @SuppressWarnings("javadoc")
    @Override
    public abstract void resolveXmlResponse(ResolvedRequest request,
            ResolvedResponse response, OutputStream outStream, String charSet)
            throws Exception;

    /*
     * (非 Javadoc)
     * @see bxm.request.ResponseResolver#resolveFldResponse(bxm.request.ResolvedRequest, bxm.request.ResolvedResponse, java.io.OutputStream, java.lang.String)
     */
	@Override
	public void resolveFldResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream, String charSet)
			throws Exception {

		fixedLengthDataResponseResolver.resolveFldResponse(request, response, outStream, charSet);
	}

    /*
     * (非 Javadoc)
     * @see bxm.request.ResponseResolver#resolveSerializedObjectResponse(bxm.request.ResolvedRequest, bxm.request.ResolvedResponse, java.io.OutputStream)
     */
	@Override
	public void resolveSerializedObjectResponse(ResolvedRequest request,
			ResolvedResponse response, OutputStream outStream) throws Exception {

		serializedResponseResolver.resolveSerializedObjectResponse(request, response, outStream);
	}

}
