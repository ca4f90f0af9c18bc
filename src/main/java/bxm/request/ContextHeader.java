/*
 * An abstract, serializable base holds per-request header data. Routing names (application,
 * service, operation), caller identity and address, return and message codes, message lists,
 * locale, uuid, system id and a data map are all declared abstract for subclasses to implement.
 * The base class itself keeps only an error-processed flag and a list of trace elements, and both
 * getters are excluded from JSON and XML binding. It also offers element-name constants and shared
 * date and time formats for subclasses, and declares copy for producing a header copy.
 */
package bxm.request;

import bxm.common.util.ThreadSafeSimpleDateFormat;
import bxm.container.TraceElement;
import bxm.instance.message.Message;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * XmlTransient on the class keeps JAXB from mapping this base type itself; its bound properties
 * are picked up through subclasses.
 */
@XmlTransient
public abstract class ContextHeader implements Serializable {
	
	static final int INADDRSZ = 16;
	static final int INT16SZ = 2;
	
	/**
	 * date format for use in subclasses.
	 */
	protected ThreadSafeSimpleDateFormat dateForm = new ThreadSafeSimpleDateFormat("yyyyMMdd");
	/**
	 * time format for use in subclasses.
	 */
	protected ThreadSafeSimpleDateFormat timeForm = new ThreadSafeSimpleDateFormat("HHmmssSSS");
	
	//field values
	public static final String APPLICATION_ELEMENT_NAME = "application";
	public static final String SERVCIE_ELEMENT_NAME = "service";
	public static final String OPERATION_ELEMENT_NAME = "operation";
	
	public static final String USERID_ELEMENT_NAME = "userId";
	public static final String RETURNCODE_ELEMENT_NAME = "returnCode";
	public static final String MESSAGES_ELEMENT_NAME = "messages";
	
	public static final String HTTPSESSION_ATTRIBUTE_NAME = "__HTTP_SESSION__";
	
	/**
	 * Starts as false. The getter's annotations hide it from JSON and XML, but since the field is
	 * not transient it is still kept by Java serialization.
	 */
	private boolean errorMessageProcessed;
	
	/**
	 * Starts empty. The setter replaces the reference without copying, so a null list can be
	 * installed.
	 */
	private LinkedList<TraceElement> traceElements = new LinkedList<TraceElement>();
	
	private static final long serialVersionUID = 1197332887082192087L;
	
	/**
	 * @return the errorMessageProcessed
	 */
	@JsonIgnore
	@XmlTransient
	public boolean isErrorMessageProcessed() {
		return errorMessageProcessed;
	}

	/**
	 * @param errorMessageProcessed the errorMessageProcessed to set
	 */
	public void setErrorMessageProcessed(boolean errorMessageProcessed) {
		this.errorMessageProcessed = errorMessageProcessed;
	}
	
	/**
	 * @return the traceElements
	 */
	@JsonIgnore
	@XmlTransient
	public LinkedList<TraceElement> getTraceElements() {
		// Returns the live list, so callers that add or remove elements change this header
		// directly.
		return traceElements;
	}

	/**
	 * @param traceElements the traceElements to set
	 */
	public void setTraceElements(LinkedList<TraceElement> traceElements) {
		this.traceElements = traceElements;
	}

	public abstract String getTransactionCode();
	public abstract String getApplication();
	public abstract String getService();
	public abstract String getOperation();
	public abstract String getUserId();
	public abstract String getRemoteAddr();
	public abstract void setRemoteAddr(String remoteAddr);
	public abstract List<String> getMessages();
	public abstract List<String> getDetailMessages();
	public abstract String getReturnCode();
	public abstract void setReturnCode(String returnCode);
	public abstract String getMessageCode();
	
	/**
	 * The default stores nothing and returns false to report that the Message was not recorded.
	 */
	public boolean addMessage(Message message) {
		return false;
	}
	
	public abstract void setMessageCode(String messageCode);
	public abstract void addMessage(String message);
	public abstract void setFirstMessage(String message);
	public abstract void addDetailMessage(String detailMessage);
	public abstract void setFirstDetailMessage(String detailMessage);
	public abstract String getTraceMessage();
	public abstract void setTraceMessage(String traceMessage);
	public abstract Locale getLocale();
	public abstract void setLocale(Locale locale);
	public abstract String getUuid();
	public abstract void setUuid(String uuid);
	public abstract void setSystemId(String systemId);
	public abstract String getSystemId();
	
	public abstract Map<Object, Object> getDataContainer();
	@Deprecated
	public void setRequestTime(Date date) {
		// does nothing
	}
	
	public abstract void clearMessages();

	public abstract ContextHeader copy();

	/**
	 * Each of the first four bytes is masked to 0..255 and printed as three zero-padded digits
	 * with no separator; for example, bytes 10, 0, 0, 1 give 010000000001. Fewer than four bytes
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String ipv4numericToTextFormat(byte[] src) {
		NumberFormat nf = new DecimalFormat("000");
		return nf.format(src[0] & 0xff) + "" + nf.format(src[1] & 0xff) + ""
				+ nf.format(src[2] & 0xff) + "" + nf.format(src[3] & 0xff);

	}

	private static String ipv6numericToTextFormat(byte src[]) {
		StringBuffer sb = new StringBuffer(32);
		// Reads 16 bytes as eight big-endian 16-bit groups. The 0xff00 mask drops sign-extension
		// bits from the high byte, so bytes 0x20, 0x01 give 2001, and 0x00, 0x00 gives 0 with no
		// padding. The text appended between groups is empty, so the groups run together.
		for (int i = 0; i < 8; i++) {
			sb.append(Integer.toHexString(((src[i << 1] << 8) & 0xff00)
					| (src[(i << 1) + 1] & 0xff)));
			if (i < 7)
				sb.append("");
		}
		return sb.toString();
	}
	
}
