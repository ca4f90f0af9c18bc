/*
 * Checked exception for a failure while processing a link transaction identified by linkMainCd.
 * Its message, and the arguments it returns for message code BXME30021, are built from that code
 * and the optional msg text.
 */
package bxm.instance;

import bxm.common.util.StringUtils;

/**
 * Link Transaction 처리 중 발생한 Exception 을 표현하는 Exception.
 */
public class LinkTrxProcessException extends NestedCheckedException implements
        SystemMessageSupport {

    /**
     * default serialVersionUID
     */
    private static final long serialVersionUID = 7805949123799259213L;

    private static final String MESSAGE_CODE = "BXME30021";

    private String linkMainCd;
    private String description;

    public LinkTrxProcessException(String linkMainCd) {
        this(linkMainCd, null);
    }

    public LinkTrxProcessException(String linkMainCd, String msg) {
        this(linkMainCd, msg, null);
    }

    public LinkTrxProcessException(String linkMainCd, String msg, Throwable th) {
        // With linkMainCd "L01" and msg "timeout" the message reads "Link Transaction [L01]
        // Process Error. timeout", and msg is appended only when StringUtils.hasText accepts it.
        super("Link Transaction [" + linkMainCd + "] "
                + "Process Error. "
                + (StringUtils.hasText(msg) ? msg : ""),
                th);
        this.linkMainCd = linkMainCd;
        // The raw msg is kept even when the message text left it out, and getDetailArguments
        // substitutes an empty string only when it is null.
        this.description = msg;
    }

    public String getLinkMainCd() {
        return this.linkMainCd;
    }

    /*
     * (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getMessageCode()
     */
    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    /*
     * (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getResolveArguments()
     */
    public Object[] getResolveArguments() {
        return new Object[] { this.linkMainCd };
    }

    /*
     * (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getBasicArguments()
     */
    public Object[] getBasicArguments() {
        return new Object[] { this.linkMainCd };
    }

    /*
     * (non-Javadoc)
     * @see bxm.instance.SystemMessageSupport#getDetailArguments()
     */
    public Object[] getDetailArguments() {
        return new Object[] { this.description != null
                ? this.description
                : "" };
    }

}
