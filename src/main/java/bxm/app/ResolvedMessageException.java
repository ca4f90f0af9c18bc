/*
 * A checked exception that carries a message code and builds a resolved error message when it is
 * constructed. Constructors taking argument arrays resolve the code through MessageResolver with
 * basic and detail arguments. Constructors taking a literal message instead build a SimpleMessage,
 * with a locale taken from the current trace context and the captured stack trace text. getMessage
 * then returns the resolved basic text instead of the raw code.
 */
package bxm.app;

import bxm.common.ContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.instance.NestedCheckedException;
import bxm.instance.message.Message;
import bxm.instance.message.MessageResolver;
import bxm.instance.message.SimpleErrorMessage;
import bxm.instance.message.SimpleMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Object[] type message resolvable exception
 */
public class ResolvedMessageException extends NestedCheckedException {

	private static final long serialVersionUID = 645077144080851964L;
	private String messageCode;
	/**
	 * These basic arguments are passed to MessageResolver together with the detail arguments in
	 * dtlArgs.
	 */
	private Object[] bascArgs;
	private Object[] dtlArgs;
	private Message resolvedMessage;
	
	public ResolvedMessageException(String messageCode, Object[] args) {
		// The superclass receives the code as its message. The message callers see comes from the
		// override of getMessage.
		super(messageCode);
		this.messageCode = messageCode;
		this.bascArgs = args;
		this.dtlArgs = null;
		resolveMessages();
	}

	public ResolvedMessageException(String messageCode, Object[] bascArgs, Object[] dtlArgs) {
		super(messageCode);
		this.messageCode = messageCode;
		this.bascArgs = bascArgs;
		this.dtlArgs = dtlArgs;
		resolveMessages();
	}

	public ResolvedMessageException(String messageCode, Object[] args, Throwable th) {
		// This delegates with null detail arguments.
		this(messageCode, args, null, th);
	}
	
	public ResolvedMessageException(String messageCode, Object[] bascArgs, Object[] dtlArgs, Throwable th) {
		super(messageCode, th);
		this.messageCode = messageCode;
		this.bascArgs = bascArgs;
		this.dtlArgs = dtlArgs;
		resolveMessages();
	}
	
	public ResolvedMessageException(String messageCode, String message) {
		// This delegates with a null cause.
		this(messageCode, message, null);
	}
	
	public ResolvedMessageException(String messageCode, String message, Throwable th) {
		// The literal message goes to the superclass, and the resolved message is built from it
		// rather than looked up by code.
		super(message, th);
		initializeMessageData(messageCode, message, th);
	}
	
	/**
	 * @param messageCode
	 * @param message
	 * @param th
	 */
	protected void initializeMessageData(String messageCode, String message, Throwable th) {
		this.messageCode = messageCode;
		// The current context is cast to ServiceTraceContextImpl. If it is null, or has no header
		// or header locale, the JVM default locale is used.
		ServiceTraceContextImpl context = (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
		Locale locale = ((context == null) || (context.getContextHeader() == null)  
				|| (context.getContextHeader().getLocale() == null))? 
						Locale.getDefault() : context.getContextHeader().getLocale();
		StringWriter swriter = new StringWriter();
		PrintWriter writer = new PrintWriter(swriter, true);
		// The stack trace is printed while resolvedMessage is still null, so its first line shows
		// getMessage returning the message code. The cause given to the superclass is included in
		// the text.
		printStackTrace(writer);
		SimpleMessage simpleMessage = new SimpleMessage(messageCode, locale, Message.MessageType.E.name(), 
				messageCode, message, swriter.toString());
		this.resolvedMessage = new SimpleErrorMessage(simpleMessage, this);
	}

	/**
	 * @param messageCode
	 * @param bascArgs
	 * @param dtlArgs
	 * @param th
	 */
	protected void initializeMessageData(String messageCode, Object[] bascArgs, Object[] dtlArgs, Throwable th) {
		this.messageCode = messageCode;
		this.bascArgs = bascArgs;
		this.dtlArgs = dtlArgs;
		// This overload sets the argument fields and then resolves them the same way as
		// resolveMessages.
		this.resolvedMessage = new SimpleErrorMessage(MessageResolver.resolveMessage(this.messageCode, this.bascArgs, this.dtlArgs), this);
	}

	/**
	 * bundle message code
	 * 
	 * @return
	 */
	public String getMessageCode() {
		return this.messageCode;
	}

	
	@Override
	public String getMessage() {
		// Once a message has been resolved, its basic text replaces the raw code.
		if (this.resolvedMessage != null) {
			return this.resolvedMessage.getBasicMessage();
		}
		
		return this.messageCode;
	}
	
	/**
	 * returns resolved bundle message
	 * @return
	 */
	public Message getResolvedMessage() {
		return resolvedMessage;
	}



	private void resolveMessages() {
		// Every constructor that takes arguments runs this, so resolution happens eagerly at
		// construction.
		this.resolvedMessage = new SimpleErrorMessage(MessageResolver.resolveMessage(this.messageCode, this.bascArgs, this.dtlArgs), this);
	}
}
