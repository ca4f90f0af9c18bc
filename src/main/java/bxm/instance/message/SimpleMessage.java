package bxm.instance.message;

import bxm.common.util.Assert;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * <p>
 * メッセージを表すクラスです。
 * </p>
 * 
 * 
 */
public class SimpleMessage implements Message {

    protected Locale        locale;
    
    protected String code;

    protected String type;

    protected String title;

    protected String basicMessage;

    protected String detailMessage;



    /**
     * <p>メッセージコードを指定し、インスタンスを構築する</p>
     * 
     * @param code メッセージコード
     */
    public SimpleMessage(String code) {
        // A null locale is passed on, and the code then also serves as the basic and detail text.
        this(code, null);
    }

    /**
     * <p>メッセージコードおよびロケールを指定し、インスタンスを構築する</p>
     * 
     * @param code メッセージコード
     * @param loc ロケール
     */
    public SimpleMessage(String code, Locale loc) {
        // With no texts given, the code itself becomes both the basic and the detail message, so
        // these two getters return non-null text for this path.
        this(code, loc, code, code);
    }

    /**
     * <p>メッセージコードおよびロケールを指定し、インスタンスを構築する</p>
     * 
     * @param code メッセージコード
     * @param loc ロケール
     * @param bmsg 基本メッセージ
     * @param dmsg 詳細メッセージ
     */    
    public SimpleMessage(String code, Locale loc, String bmsg, String dmsg){
        // Type and title stay null on this path.
        this(code, loc, null, null, bmsg, dmsg);
    }
    /**
     * <p>メッセージコードおよびロケールを指定し、インスタンスを構築する</p>
     * 
     * @param code メッセージコード
     * @param loc ロケール
     * @param type メッセージタイプ
     * @param title メッセージ類型
     * @param bmsg 基本メッセージ
     * @param dmsg 詳細メッセージ
     */
    public SimpleMessage(String code, Locale loc, String type, String title, String bmsg,
            String dmsg) {
        // Only the code is checked; locale, type, title and both texts are stored as given, null
        // included.
        Assert.hasText(code, "message code can not be null or empty.");
        this.code = code;
        this.locale = loc;
        this.type = type;
        this.title = title;
        this.basicMessage = bmsg;
        this.detailMessage = dmsg;
    }

    /* (非 Javadoc)
     * @see bxm.instance.message.Message#getCode()
     */
    public String getCode() {
        return code;
    }

    /* (非 Javadoc)
     * @see bxm.instance.message.Message#getType()
     */
    public String getType() {
        return this.type;
    }

    /* (非 Javadoc)
     * @see bxm.instance.message.Message#getTitle()
     */
    public String getTitle() {
        return this.title;
    }

    /* (非 Javadoc)
     * @see bxm.instance.message.Message#getBasicMessage()
     */
    public String getBasicMessage() {
        return basicMessage;
    }

    /* (非 Javadoc)
     * @see bxm.instance.message.Message#getDetailMessage()
     */
    public String getDetailMessage() {
        return detailMessage;
    }

    /* (非 Javadoc)
     * @see bxm.instance.message.Message#getBasicMessageFormat()
     */
    public MessageFormat getBasicMessageFormat() {
        // Returning null here sends SystemMessageResolver down its plain-text branch for instances
        // of this class.
        return null;
    }


    /* (非 Javadoc)
     * @see bxm.instance.message.Message#getDetailMessageFormat()
     */
    public MessageFormat getDetailMessageFormat() {
        return null;
    }
    
}
