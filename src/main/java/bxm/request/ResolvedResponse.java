/*
 * Carries one endpoint's result to the response writers: the context header, the body object, the
 * result code, the message type, and the throwable that ended the call. The last constructor does
 * the work, and the other three call it with null for the missing exception or resolver. It writes
 * the result code into the header, unwraps a nested exception by one level, and turns the
 * exception into header messages unless the header says they were already handled. The fallback
 * resolver is a static field shared by every instance, so setExceptionResolver changes how every
 * later response built without its own resolver is handled.
 */
package bxm.request;

import bxm.common.util.Assert;
import bxm.instance.NestedCheckedException;
import bxm.instance.NestedRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResolvedResponse {

    private static Logger logger = LoggerFactory
            .getLogger(ResolvedResponse.class);

    /**
     * Process-wide default used when a constructor gets no resolver; it starts as
     * SimpleExceptionResolver and is replaced for all callers by setExceptionResolver.
     */
    private static ExceptionResolver exceptionResolver = new SimpleExceptionResolver();

    /**
     * 処理時間
     */
    public long elapsedTime;

    /**
     * 本文ヘッダ
     */
    public final ContextHeader header;

    /**
     * 本文オブジェクト
     */
    public Object responseData;

    /**
     * 結果コード。
     */
    public EndpointResult endpointResult;

    /**
     * ノード名
     */
    public String nodeName;

    /**
     * コンテナ名
     */
    public String containerName;

    /**
     * コンテキスト名
     */
    public String contextName;

    /**
     * 本文メッセージ型。
     */
    public RequestTrace.MessageType messageType = RequestTrace.MessageType.CHAR;

    /**
     * Holds the throwable after unwrapping, so getExistingException returns the cause of a nested
     * wrapper rather than the wrapper passed in.
     */
    private Throwable existingException;

    /**
     * コンストラクタ
     * 
     * @param header
     * @param responseData
     * @param endpointResult
     * @param type
     */
    public ResolvedResponse(ContextHeader header, Object responseData,
            EndpointResult endpointResult, RequestTrace.MessageType type) {
        this(header, responseData, endpointResult, null, type, null);
    }

    /**
     * コンストラクタ
     * 
     * @param header
     * @param responseData
     * @param endpointResult
     * @param type
     * @param exResolver
     */
    public ResolvedResponse(ContextHeader header, Object responseData,
            EndpointResult endpointResult, RequestTrace.MessageType type,
            ExceptionResolver exResolver) {
        this(header, responseData, endpointResult, null, type, exResolver);
    }

    /**
     * コンストラクタ
     * 
     * @param header
     * @param responseData
     * @param endpointResult
     * @param th
     * @param type
     */
    public ResolvedResponse(ContextHeader header, Object responseData,
            EndpointResult endpointResult, Throwable th,
            RequestTrace.MessageType type) {
        this(header, responseData, endpointResult, th, type, null);
    }

    /**
     * コンストラクタ
     * 
     * @param header
     * @param responseData
     * @param endpointResult
     * @param th
     * @param type
     * @param exResolver
     */
    public ResolvedResponse(ContextHeader header, Object responseData,
            EndpointResult endpointResult, Throwable th,
            RequestTrace.MessageType type, ExceptionResolver exResolver) {

        // Checked first because the next step writes into the header; endpointResult is
        // dereferenced there with no check, so it must not be null either.
        Assert.notNull(header, "response header can not be null.");

        this.header = header;
        this.header.setReturnCode(endpointResult.codeString());

        // Only one level is removed: a NestedRuntimeException around a SQLException yields the
        // SQLException, but a wrapper around another wrapper yields the inner wrapper, and a
        // wrapper with no cause is kept as is.
        if (th != null
                && (th instanceof NestedCheckedException || th instanceof NestedRuntimeException)
                && th.getCause() != null) {
            th = th.getCause();
        }

        this.existingException = th;

        // The processed flag lets a header that already carries resolved messages skip a second
        // resolution; SimpleExceptionResolver sets it once it has written messages.
        if (th != null && !header.isErrorMessageProcessed()) {

            // A resolver passed to the constructor wins over the shared static one.
            if (exResolver != null) {
                exResolver.resolveExceptionMessages(header, th);
            } else {
                resolveExceptionMessages(header, th);
            }
        }

        this.responseData = responseData;
        this.endpointResult = endpointResult;
        this.messageType = type;
    }

    /**
     * 例外を取得する。
     * 
     * @return 例外
     */
    public Throwable getExistingException() {
        return existingException;
    }

    /**
     * 結果コードを取得する。
     * 
     * @return 結果コード
     */
    public EndpointResult getEndpointResult() {
        return endpointResult;
    }

    /**
     * ExceptionResolverを設定する。
     * 
     * @param exceptionResolver
     */
    public static void setExceptionResolver(ExceptionResolver exceptionResolver) {
        // Assigned without synchronization; it affects every later construction that passes no
        // resolver.
        ResolvedResponse.exceptionResolver = exceptionResolver;
    }

    public static void resolveExceptionMessages(ContextHeader header,
            Throwable th) {
        exceptionResolver.resolveExceptionMessages(header, th);
    }
}
