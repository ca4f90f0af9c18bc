package bxm.app;

import bxm.common.ContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.instance.NestedRuntimeException;
import bxm.instance.message.Message;
import bxm.instance.message.MessageResolver;
import bxm.instance.message.SimpleErrorMessage;
import bxm.instance.message.SimpleMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * <pre>
 * ResolvedMessageRuntimeException 클래스는 메시지 코드로부터 메시지를 resolve 하는 기능이 추가된
 * {@link bxm.instance.NestedRuntimeException NestedRuntimeException} 클래스이다.
 * </pre>
 */
public class ResolvedMessageRuntimeException extends NestedRuntimeException {
    
    
    private static final long serialVersionUID = -1877538678255033164L;
    
    private String messageCode;
    
    private Object[] bascArgs;
    
    private Object[] dtlArgs;

    /** Resolved {@link Message} */
    private Message  resolvedMessage;
    
    /**
     * Constructor.
     * 
     * @param messageCode
     *            message code.
     * @param args
     *            argument array.
     */
    public ResolvedMessageRuntimeException(String messageCode, Object[] args) {
        // The parent receives the raw code, but getMessage() below returns the resolved basic
        // message instead.
        super(messageCode);
        this.messageCode = messageCode;
        this.bascArgs = args;
        this.dtlArgs = null;
        // Runs last because it reads messageCode, bascArgs and dtlArgs, which must already be
        // assigned.
        resolveMessages();
    }
    
    /**
     * Constructor.
     * 
     * @param messageCode
     *            message code.
     * @param bascArgs
     *            BASC message argument array.
     * @param dtlArgs
     *            DTL message argument array.
     */
    public ResolvedMessageRuntimeException(String messageCode, Object[] bascArgs, Object[] dtlArgs) {
        super(messageCode);
        this.messageCode = messageCode;
        this.bascArgs = bascArgs;
        this.dtlArgs = dtlArgs;
        resolveMessages();
    }
    
    /**
     * Constructor.
     * 
     * @param messageCode
     *            message code.
     * @param args
     *            argument array.
     * @param th
     *            causing exception. {@link java.lang.Throwable Throwable} object.
     */
    public ResolvedMessageRuntimeException(String messageCode, Object[] args, Throwable th) {
        // Passes null detail arguments, the same as the two-argument constructor.
        this(messageCode, args, null, th);
    }
    
    /**
     * Constructor.
     * 
     * @param messageCode
     *            message code.
     * @param bascArgs
     *            BASC message argument array.
     * @param dtlArgs
     *            DTL message argument array.
     * @param th
     *            causing exception. {@link java.lang.Throwable Throwable} object.
     */
    public ResolvedMessageRuntimeException(String messageCode, Object[] bascArgs, Object[] dtlArgs, Throwable th) {
        super(messageCode, th);
        this.messageCode = messageCode;
        this.bascArgs = bascArgs;
        this.dtlArgs = dtlArgs;
        resolveMessages();
    }
    
    /**
     * Constructor.
     * 
     * @param messageCode
     *            message code.
     * @param message
     *            message (msg or msgBSC or msgDTL)
     */
    public ResolvedMessageRuntimeException(String messageCode, String message) {
        this(messageCode, message, null);
    }
    
    /**
     * 
     * @param messageCode message code
     * @param message message (msg or msgBSC or msgDTL)
     * @param th causing exception. {@link java.lang.Throwable Throwable} object.
     */
    public ResolvedMessageRuntimeException(String messageCode, String message, Throwable th) {
        // Unlike the other constructors, the parent receives the given message text, and no
        // resolver lookup is done.
        super(message, th);
        this.messageCode = messageCode;
        
        // The cast requires the current context to be null or a ServiceTraceContextImpl. The
        // locale falls back to the JVM default when the context, its header or the header's locale
        // is null.
        ServiceTraceContextImpl context = (ServiceTraceContextImpl) ContextTrace.getCurrentContext();
        Locale locale = (context != null && context.getContextHeader() != null && context.getContextHeader().getLocale() != null) ? context.getContextHeader().getLocale() : Locale.getDefault();
        
        StringWriter swriter = new StringWriter();
        PrintWriter writer = new PrintWriter(swriter, true);
        // resolvedMessage is still null here, so the first line of the captured trace shows
        // messageCode from getMessage().
        this.printStackTrace(writer);
        SimpleMessage simpleMessage = new SimpleMessage(messageCode, locale, Message.MessageType.E.name(), messageCode, message, swriter.toString());
        
        resolvedMessage = new SimpleErrorMessage(simpleMessage, this);
    }

    /**
     * Message code.
     * 
     * @return message code.
     */
    public String getMessageCode() {
        return messageCode;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public String getMessage() {
        // resolvedMessage is null only while the constructor has not yet assigned it, as during
        // the printStackTrace call above.
        if(resolvedMessage != null) {
            return resolvedMessage.getBasicMessage();
        } else {
            return messageCode;
        }
    }
    
    /**
     * Resolved Message.
     * 
     * @return message. {@link bxm.instance.message.Message Message} object.
     */
    public Message getResolvedMessage() {
        return resolvedMessage;
    }
    
    /**
     * Resolve Messages.
     */
    private void resolveMessages() {
        // The resolved message is wrapped together with this exception as the error source.
        resolvedMessage = new SimpleErrorMessage(MessageResolver.resolveMessage(messageCode, bascArgs, dtlArgs), this);
    }
}
