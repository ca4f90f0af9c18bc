/*
 * Holds a request/response system header as a set of fixed-length fields. Each field's
 * BxmOmm_Field annotation gives its length and alignment, and the XmlType propOrder fixes the
 * order of the XML elements. The generic accessors it overrides (application, service, operation,
 * userId, messages, uuid and others) are mapped onto these fields, and set/get give the same
 * mapping by string key. The encryptFlag byte packs single-bit flags, addressed by position, plus
 * a two-bit packet-division code. msgCnt is shared state: setBascMsg and addMessage keep it equal
 * to the bascMsg size, and getAdMsg pads or trims adMsg to that count.
 */
package bxm.request;

import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.root.IOmmObject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
    * 시스템헤더
 */
@XmlType(name = "headerType", propOrder = {
    "globalUid",
    "callTyp",
    "interfaceId",
    "interfaceTyp",
    "receBzId",
    "medTyp",
    "encryptFlag",
    "appNm",
    "svcNm",
    "opNm",
    "scrnNo",
    "txDt",
    "tdHms",
    "rstTyp",
    "clsTxFlag",
    "sysTypFlag",
    "fltr",
    "chrgpDeptCd",
    "chrgpMpNo",
    "macAddr",
    "pubIpAddr",
    "msgCd",
    "msgCnt",
    "bascMsg",
    "adMsg",
    "sysMsg"})
@XmlRootElement(name = "header")
// Derived read-only values are written to JSON but not read back (messages would add bascMsg twice).
@JsonIgnoreProperties(value = {"packetDivSingle", "userId", "transactionCode", "messages", "detailMessages"}, allowGetters = true)
public class ExtendedBxmSystemHeader extends ContextHeader implements IOmmObject{
	// The fixed value keeps Java serialization of this class compatible for as long as the value
	// stays the same.
	private static final long serialVersionUID = 4798316330306972125L;

	/* -- BXM Request Header Fields */

	/**
	 * globalUid
	 */
	@BxmOmm_Field(referenceType="reference",description="Global UID",formatType="",format="",align="left",length=32,decimal=0,arrayReference="",fill="")
	private String globalUid = null;



	/**
	 * 호출유형
	 */
	@BxmOmm_Field(referenceType="reference",description="호출유형",formatType="",format="",align="left",length=1,decimal=0,arrayReference="",fill="")
	private String callTyp = null;


	/**
	 * interfaceId
	 */
	@BxmOmm_Field(referenceType="reference",description="인터페이스 아이디",formatType="",format="",align="left",length=20,decimal=0,arrayReference="",fill="")
	private String interfaceId = null;


	/**
	 * interfaceTyp
	 */
	@BxmOmm_Field(referenceType="reference",description="인터페이스 구분",formatType="",format="",align="left",length=1,decimal=0,arrayReference="",fill="")
	private String interfaceTyp = null;


	/**
	 * receBzId
	 */
	@BxmOmm_Field(referenceType="reference",description="수신업무식별정보",formatType="",format="",align="left",length=28,decimal=0,arrayReference="",fill="")
	private String receBzId = null;


	/**
	 * medTyp
	 */
	@BxmOmm_Field(referenceType="reference",description="매체 구분",formatType="",format="",align="left",length=3,decimal=0,arrayReference="",fill="")
	private String medTyp = "MAI";


	/**
	 * encryptFlag
	 */
	@BxmOmm_Field(referenceType="reference",description="암호/압축/공인인증/IP4, IP6 구분 플래그",formatType="",format="",align="left",length=1,decimal=0,arrayReference="",fill="")
	private Byte encryptFlag = new Byte((byte) 0);


	/**
	 * appNm
	 */
	@BxmOmm_Field(referenceType="reference",description="어플리케이션명",formatType="",format="",align="left",length=30,decimal=0,arrayReference="",fill="")
	private String appNm = null;


	/**
	 * svcNm
	 */
	@BxmOmm_Field(referenceType="reference",description="서비스명",formatType="",format="",align="left",length=30,decimal=0,arrayReference="",fill="")
	private String svcNm = null;


	/**
	 * opNm
	 */
	@BxmOmm_Field(referenceType="reference",description="오퍼레이션명",formatType="",format="",align="left",length=30,decimal=0,arrayReference="",fill="")
	private String opNm = null;


	/**
	 * scrnNo
	 */
	@BxmOmm_Field(referenceType="reference",description="화면 번호",formatType="",format="",align="left",length=5,decimal=0,arrayReference="",fill="")
	private String scrnNo = null;


	/**
	 * txDt
	 */
	@BxmOmm_Field(referenceType="reference",description="거래 일자",formatType="",format="",align="left",length=8,decimal=0,arrayReference="",fill="")
	private String txDt = null;


	/**
	 * tdHms
	 */
	@BxmOmm_Field(referenceType="reference",description="거래 시간",formatType="",format="",align="left",length=9,decimal=0,arrayReference="",fill="")
	private String tdHms = null;


	/**
	 * rstTyp
	 */
	@BxmOmm_Field(referenceType="reference",description="결과 유형",formatType="",format="",align="left",length=1,decimal=0,arrayReference="",fill="")
	private String rstTyp = null;


	/**
	 * clsTxFlag
	 */
	@BxmOmm_Field(referenceType="reference",description="마감 거래 중단",formatType="",format="",align="left",length=1,decimal=0,arrayReference="",fill="")
	private String clsTxFlag = null;


	/**
	 * sysTypFlag
	 */
	@BxmOmm_Field(referenceType="reference",description="개발/운영 플래그",formatType="",format="",align="left",length=1,decimal=0,arrayReference="",fill="")
	private String sysTypFlag = null;


	/**
	 * fltr
	 */
	@BxmOmm_Field(referenceType="reference",description="Filler",formatType="",format="",align="left",length=6,decimal=0,arrayReference="",fill="")
	private String fltr = null;


	/**
	 * chrgpDeptCd
	 */
	@BxmOmm_Field(referenceType="reference",description="조작자 부서코드",formatType="",format="",align="left",length=6,decimal=0,arrayReference="",fill="")
	private String chrgpDeptCd = null;


	/**
	 * chrgpMpNo
	 */
	@BxmOmm_Field(referenceType="reference",description="조작자 사번",formatType="",format="",align="left",length=10,decimal=0,arrayReference="",fill="")
	private String chrgpMpNo = null;


	/**
	 * macAddr
	 */
	@BxmOmm_Field(referenceType="reference",description="Mac Address",formatType="",format="",align="left",length=12,decimal=0,arrayReference="",fill="")
	private String macAddr = null;


	/**
	 * pubIpAddr
	 */
	@BxmOmm_Field(referenceType="reference",description="접속 단말 공인 IP",formatType="",format="",align="left",length=40,decimal=0,arrayReference="",fill="")
	private String pubIpAddr = null;


	/**
	 * msgCd
	 */
	@BxmOmm_Field(referenceType="reference",description="메시지 코드",formatType="",format="",align="left",length=9,decimal=0,arrayReference="",fill="")
	private String msgCd = null;


	/**
	 * msgCnt
	 */
	@BxmOmm_Field(referenceType="reference",description="메시지 건수",formatType="",format="",align="right",length=1,decimal=0,arrayReference="",fill="")
	private Integer msgCnt = 0;


	/**
	 * bascMsg
	 */
	@BxmOmm_Field(referenceType="reference",description="기본 메시지",formatType="",format="",align="left",length=100,decimal=0,arrayReference="msgCnt",fill="")
	private List<String> bascMsg = new ArrayList<String>();


	/**
	 * adMsg
	 */
	@BxmOmm_Field(referenceType="reference",description="부가 메시지",formatType="",format="",align="left",length=300,decimal=0,arrayReference="msgCnt",fill="")
	private List<String> adMsg = new ArrayList<String>();


	/**
	 * sysMsg
	 */
	@BxmOmm_Field(referenceType="reference",description="시스템 메시지",formatType="",format="",align="left",length=500,decimal=0,arrayReference="",fill="")
	private String sysMsg = null;


	/**
	 * 현재 설정 로케일
	 */
	private Locale curLocale;
	/**
	 * Object type data container<br/>
	 * 사용자가 임의로 데이터를 집어 넣을 수 있도록 준비된 Map 컨테이너
	 */
	private Map<Object,Object> dataContainer = new HashMap<Object,Object>();


	/* -- BXM Getter & Setter */

	public String getGlobalUid() {
		return globalUid;
	}
	public void setGlobalUid(String globalUid) {
		this.globalUid = globalUid;
	}

	public String getCallTyp() {
		return callTyp;
	}

	// Maps the one-letter callTyp onto CallType by constant name after upper-casing, so "s" and
	// "S" both give S and "a" gives A. Null yields null, and any other text makes Enum.valueOf
	// throw IllegalArgumentException.
	public DICTIONARY.CallType resolveCallTyp() {
		return callTyp == null ? null : Enum.valueOf(DICTIONARY.CallType.class, callTyp.toUpperCase());
	}

	// No check is made here; a code that matches no CallType constant fails only later, when
	// resolveCallTyp is called.
	public void setCallTyp(String callTyp) {
		this.callTyp = callTyp;
	}


	public String getInterfaceId() {
		return interfaceId;
	}
	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}


	public String getInterfaceTyp() {
		return interfaceTyp;
	}

	// Same lookup as resolveCallTyp, against InterfaceType: "e", "a" and "u" in either case give
	// E, A and U. Null gives null, and other text throws IllegalArgumentException.
	public DICTIONARY.InterfaceType resolveInterfaceTyp() {
		return interfaceTyp == null ? null : Enum.valueOf(DICTIONARY.InterfaceType.class, interfaceTyp.toUpperCase());
	}

	// Stored unchecked, like callTyp; only resolveInterfaceTyp rejects unknown codes.
	public void setInterfaceTyp(String interfaceTyp) {
		this.interfaceTyp = interfaceTyp;
	}

	public String getReceBzId() {
		return receBzId;
	}
	public void setReceBzId(String receBzId) {
		this.receBzId = receBzId;
	}

	public String getMedTyp() {
		return medTyp;
	}
	// Replaces the "MAI" default; setSystemId and set("medTyp") write this same field.
	public void setMedTyp(String medTyp) {
		this.medTyp = medTyp;
	}


	public Byte getEncryptFlag() {
		return encryptFlag;
	}
	// Replaces all eight bits at once, including the two packet-division bits and the IPv4/IPv6
	// bits. A null value makes the bit helpers and packetDivType throw NullPointerException when
	// they unbox it.
	public void setEncryptFlag(Byte encryptFlag) {
		this.encryptFlag = encryptFlag;
	}

	/**
	 * encryptFlag 값 기반으로 해당 비트의 값이 설정되었는지 여부를 확인
	 *
	 * @param position 위치값 (0 ~ 7)
	 * @return 설정 여부
	 */
	public boolean checkEncryptFlagBit(int position) {

		// Builds an eight-character binary mask in which position 0 is the leftmost, most
		// significant bit. Position 0 gives 128, IPV4 (4) gives 8, IPV6 (5) gives 4 and position 7
		// gives 1.
		StringBuilder sb = new StringBuilder("00000000");
		// For a position outside 0–7 the mask stays all zeros, so the method returns false
		// whatever the flag holds.
		if(position >= 0 && position < 8) {
			sb.setCharAt(position,'1');
		}

		int criteria = Integer.parseInt(sb.toString(),2);
		// byteValue() is sign-extended to int, but the mask never exceeds 255, so only the low
		// eight bits are tested. For example, flag 12 (00001100) with position 4 gives 12 & 8 = 8,
		// so the result is true.
		return (encryptFlag.byteValue() & criteria) > 0;
	}


	/**
	 * encryptFlag 값 기반으로 해당 비트의 값을 설정
	 *
	 * @param position 위치값 (0 ~ 7)
	 * @param flag 플래그 설정 여부
	 */
	public void setEncryptFlagBit(int position, boolean flag) {

		// Setting a bit ORs in an all-zero mask with a 1 at the position. Clearing ANDs an
		// all-ones mask with a 0 at the position. Either way only that one bit changes.
		StringBuilder sb = new StringBuilder(flag ? "00000000" : "11111111");
		// For a position outside 0–7 the mask stays 0 (for OR) or 255 (for AND), which leaves
		// encryptFlag unchanged.
		if(position >= 0 && position < 8) {
			sb.setCharAt(position,flag ? '1' : '0');
		}

		int criteria = Integer.parseInt(sb.toString(),2);
		// Example: flag 12 (00001100), position 5, flag false gives mask 11111011 = 251, and 12 &
		// 251 = 8. The int result is cast back to byte and autoboxed into the Byte field.
		this.encryptFlag = (byte) (flag ? (encryptFlag.byteValue() | criteria) : (encryptFlag.byteValue() & criteria));
	}

	/**
	 * encryptFlag 값 기반으로 해당 비트의 값에 상응하는 패킷분할 타입 판정
	 *
	 * @return 단일 패킷인지 다중 패킷인지 여부
	 */
	public boolean isPacketDivSingle() {
		// Tests only the two lowest bits (mask 3), which the position-based helpers address as
		// positions 6 and 7. For example, flag 9 (00001001) masks to 1, so this returns false.
		return (encryptFlag.byteValue() & DICTIONARY.PACKET_DIV_MASK) == DICTIONARY.PACKET_DIV_SINGLE;
	}

	/**
	 * encryptFlag 값 기반으로 해당 비트의 값에 상응하는 패킷분할 타입 판정
	 *
	 * @return 해당 비트의 패킷분할 타입<br/>
	 */
	public DICTIONARY.PacketDivType packetDivType() {
		// The masked value can only be 0 to 3, and each of those has a case. They map, in order,
		// to SINGLE, MULTI_BEGIN, MULTI_MID and MULTI_END.
		switch (encryptFlag.byteValue() & DICTIONARY.PACKET_DIV_MASK) {
			case DICTIONARY.PACKET_DIV_SINGLE:
				return DICTIONARY.PacketDivType.SINGLE;
			case DICTIONARY.PACKET_DIV_MULTI_BEGIN:
				return DICTIONARY.PacketDivType.MULTI_BEGIN;
			case DICTIONARY.PACKET_DIV_MULTI_MID:
				return DICTIONARY.PacketDivType.MULTI_MID;
			case DICTIONARY.PACKET_DIV_END:
				return DICTIONARY.PacketDivType.MULTI_END;
			default:
				return DICTIONARY.PacketDivType.SINGLE;
		}
	}


	// required = true makes JAXB treat appNm, svcNm and opNm as mandatory elements. The
	// compatibility getters for the same values are XmlTransient, so each value appears only once
	// in XML.
	@XmlElement(required = true)
	public String getAppNm() {
		return appNm;
	}
	public void setAppNm(String appNm) {
		this.appNm = appNm;
	}


	@XmlElement(required = true)
	public String getSvcNm() {
		return svcNm;
	}
	public void setSvcNm(String svcNm) {
		this.svcNm = svcNm;
	}


	@XmlElement(required = true)
	public String getOpNm() {
		return opNm;
	}
	public void setOpNm(String opNm) {
		this.opNm = opNm;
	}


	public String getScrnNo() {
		return scrnNo;
	}
	public void setScrnNo(String scrnNo) {
		this.scrnNo = scrnNo;
	}


	public String getTxDt() {
		return txDt;
	}
	public void setTxDt(String txDt) {
		this.txDt = txDt;
	}


	public String getTdHms() {
		return tdHms;
	}
	public void setTdHms(String tdHms) {
		this.tdHms = tdHms;
	}


	public String getRstTyp() {
		return rstTyp;
	}
	public void setRstTyp(String rstTyp) {
		this.rstTyp = rstTyp;
	}


	public String getClsTxFlag() {
		return clsTxFlag;
	}

	// Resolves clsTxFlag against Cloas by constant name, so "n"/"N" gives N and "f"/"F" gives F.
	// Null returns null, and any other value throws IllegalArgumentException from Enum.valueOf.
	public DICTIONARY.Cloas resolveClsTxFlag() {
		return clsTxFlag == null ? null : Enum.valueOf(DICTIONARY.Cloas.class, clsTxFlag.toUpperCase());
	}

	// Stored unchecked; only resolveClsTxFlag enforces the N/F codes.
	public void setClsTxFlag(String clsTxFlag) {
		this.clsTxFlag = clsTxFlag;
	}

	public String getSysTypFlag() {
		return sysTypFlag;
	}
	public void setSysTypFlag(String sysTypFlag) {
		this.sysTypFlag = sysTypFlag;
	}


	public String getFltr() {
		return fltr;
	}
	public void setFltr(String fltr) {
		this.fltr = fltr;
	}


	public String getChrgpDeptCd() {
		return chrgpDeptCd;
	}
	public void setChrgpDeptCd(String chrgpDeptCd) {
		this.chrgpDeptCd = chrgpDeptCd;
	}


	public String getChrgpMpNo() {
		return chrgpMpNo;
	}
	public void setChrgpMpNo(String chrgpMpNo) {
		this.chrgpMpNo = chrgpMpNo;
	}


	public String getMacAddr() {
		return macAddr;
	}
	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}


	public String getPubIpAddr() {
		return pubIpAddr;
	}
	public void setPubIpAddr(String pubIpAddr) {
		this.pubIpAddr = pubIpAddr;
	}


	public String getMsgCd() {
		return msgCd;
	}
	public void setMsgCd(String msgCd) {
		this.msgCd = msgCd;
	}


	public Integer getMsgCnt() {
		return msgCnt;
	}
	// Changing msgCnt does not resize bascMsg or adMsg, but it fixes how many entries getAdMsg
	// returns. A null msgCnt makes getAdMsg throw when its loop unboxes the count.
	public void setMsgCnt(Integer msgCnt) {
		this.msgCnt = msgCnt;
	}


	// Returns the live list, so elements added through it are stored but msgCnt is not updated.
	// Use setBascMsg or addMessage to keep the count in step.
	public List<String> getBascMsg() {
		return bascMsg;
	}
	// Stores the caller's own list and takes msgCnt from its size; for example, three entries give
	// msgCnt 3. Passing null throws NullPointerException at the size call.
	public void setBascMsg(List<String> bascMsg) {
		this.bascMsg = bascMsg;
		msgCnt = this.bascMsg.size();
	}


	// Builds a new list of exactly msgCnt entries, taking adMsg elements by index, filling ""
	// where adMsg is null or shorter, and dropping extras. For example, msgCnt 2 with adMsg ["x"]
	// gives ["x", ""], and msgCnt 0 gives an empty list. Changes to the returned list never reach
	// adMsg.
	public List<String> getAdMsg() {
		List<String> resultMsg = new ArrayList<String>();
		for(int i=0; i<msgCnt; ++i) {
			if(adMsg != null && adMsg.size() > i) {
				resultMsg.add(adMsg.get(i));
			} else {
				resultMsg.add("");
			}
		}
		return resultMsg;

	}
	// Stores the list as given and does not update msgCnt; padding to msgCnt happens only when
	// getAdMsg reads it.
	public void setAdMsg(List<String> adMsg) {
		this.adMsg = adMsg;
	}


	public String getSysMsg() {
		return sysMsg;
	}
	public void setSysMsg(String sysMsg) {
		this.sysMsg = sysMsg;
	}


	/* -- ContextHeader Compatibility Getter & Setter */

	/**
	 * appNm를 반환하는 compatibility 용 getter
	 *
	 * @return appNm
	 */
	@Override
	@XmlTransient
	public String getApplication() { return getAppNm(); }
	/**
	 * application 값을 appNm에 설정하는 compatibility용 setter
	 *
	 * @param application 설정할 appNm
	 */
	public void setApplication(String application) { setAppNm(application); }

	/**
	 * svcNm를 반환하는 compatibility 용 getter
	 *
	 * @return svcNm
	 */
	@Override
	@XmlTransient
	public String getService() { return getSvcNm(); }
	/**
	 * service 값을 svcNm에 설정하는 compatibility용 setter
	 *
	 * @param service 설정할 svcNm
	 */
	public void setService(String service) { setSvcNm(service); }

	/**
	 * opNm를 반환하는 compatibility 용 getter
	 *
	 * @return opNm
	 */
	@Override
	@XmlTransient
	public String getOperation() { return getOpNm(); }
	/**
	 * operation 값을 opNm에 설정하는 compatibility용 setter
	 *
	 * @param operation 설정할 opNm
	 */
	public void setOperation(String operation) { setOpNm(operation); }

	/**
	 * chrgpMpNo를 반환하는 compatibility 용 getter
	 *
	 * @return chrgpMpNo
	 */
	@Override
	@XmlTransient
	public String getUserId() { return getChrgpMpNo();	}

	/**
	 * pubIpAddr를 반환하는 compatibility 용 getter
	 *
	 * @return pubIpAddr
	 */
	@Override
	@XmlTransient
	public String getRemoteAddr() { return getPubIpAddr(); }

	// Writes pubIpAddr only and leaves the IPv4/IPv6 bits of encryptFlag as they are;
	// setRemoteInetAddress sets the address and the bits together.
	@Override
	public void setRemoteAddr(String remoteAddr) { setPubIpAddr(remoteAddr); }

	/**
	 * InetAddress 객체 정보를 encryptFlag 의 IPV4, IPV6 위치 비트로 설정하며, pubIpAddr에 정보 설정한다.
	 *
	 * @param address
	 */
	public void setRemoteInetAddress(InetAddress address) {

		// For an IPv4 address, position 4 (value 8) is set and position 5 (value 4) is cleared;
		// IPv6 does the reverse. A null address or any other InetAddress subclass changes nothing.
		if(address instanceof Inet4Address) {
			setEncryptFlagBit(DICTIONARY.IPV4,true);
			setEncryptFlagBit(DICTIONARY.IPV6,false);

			// getHostAddress supplies the literal text of the address, such as dotted decimal for
			// IPv4; the field annotation allows 40 characters.
			setPubIpAddr(address.getHostAddress());
		} else if(address instanceof Inet6Address) {
			setEncryptFlagBit(DICTIONARY.IPV4,false);
			setEncryptFlagBit(DICTIONARY.IPV6,true);

			setPubIpAddr(address.getHostAddress());
		}
	}

	/**
	 * bascMsg를 반환하는 compatibility 용 getter
	 *
	 * @return bascMsg
	 */
	@Override
	@XmlTransient
	public List<String> getMessages() { return getBascMsg(); }

	/**
	 * adMsg를 반환하는 compatibility 용 getter
	 *
	 * @return adMsg
	 */
	@Override
	@XmlTransient
	public List<String> getDetailMessages() {
		// Returns getAdMsg's padded copy, unlike getMessages, which hands out the live bascMsg
		// list. Detail messages therefore cannot be edited through the returned list.
		return getAdMsg();
	}

	/**
	 * rstTyp를 반환하는 compatibility 용 getter
	 *
	 * @return rstTyp
	 */
	@Override
	@XmlTransient
	public String getReturnCode() { return getRstTyp();	}

	/**
	 * msgCd를 반환하는 compatibility 용 getter
	 *
	 * @return msgCd
	 */
	@Override
	@XmlTransient
	public String getMessageCode() {
		// messageCode and msgCd are one value: setMessageCode, set("msgCd") and clearMessages all
		// write this same field.
		return getMsgCd();
	}

	/**
	 * messageCode 값을 msgCd에 설정하는 compatibility용 setter
	 *
	 * @param messageCode 설정할 msgCd
	 */
	@Override
	public void setMessageCode(String messageCode) { setMsgCd(messageCode); }

	// Return code and rstTyp are the same field; getReturnCode reads back whatever was set here,
	// with no check.
	@Override
	public void setReturnCode(String returnCode) { setRstTyp(returnCode); }

	/**
	 * message 값을 bascMsg[0]에 추가(기존 값들은 모두 클리어)하는 compatibility용 setter<br/>
	 * (message 는 List type이며, 첫번째 요소에 저장)
	 *
	 * @param message 설정할 bascMsg[0]
	 */
	@Override
	public void addMessage(String message) {
		// Clearing first leaves bascMsg holding exactly this one message, and msgCnt then becomes
		// 1, so getAdMsg returns one entry afterwards.
		bascMsg.clear();
		bascMsg.add(message);
		msgCnt = bascMsg.size();
	}

	// Despite its name, this replaces the whole bascMsg list rather than just the first element,
	// because it delegates to addMessage.
	@Override
	public void setFirstMessage(String message) { addMessage(message); }

	/**
	 * message 값을 adMsg[0]에 추가(기존 값들은 모두 클리어)하는 compatibility용 setter<br/>
	 * (adMsg 는 List type이며, 첫번째 요소에 저장)
	 *
	 * @param message 설정할 adMsg[0]
	 */
	@Override
	public void addDetailMessage(String message) {
		// Replaces all detail messages with this one but leaves msgCnt alone. The message shows
		// through getAdMsg only when msgCnt is at least 1; with msgCnt 0, getDetailMessages
		// returns an empty list.
		adMsg.clear();
		adMsg.add(message);
	}

	// Same replacement as addDetailMessage; call addMessage as well if msgCnt may still be 0.
	@Override
	public void setFirstDetailMessage(String message) {
		addDetailMessage(message);
	}

	/**
	 * sysMsg를 반환하는 compatibility 용 getter
	 *
	 * @return sysMsg
	 */
	@Override
	@XmlTransient
	public String getTraceMessage() { return getSysMsg(); }

	// Trace messages live in sysMsg, which clearMessages resets to an empty string.
	@Override
	public void setTraceMessage(String traceMessage) { setSysMsg(traceMessage); }

	/**
	 * curLocale를 반환하는 compatibility 용 getter
	 *
	 * @return curLocale
	 */
	@Override
	@XmlTransient
	public Locale getLocale() {
		return curLocale;
	}
	// Only stores the locale. curLocale takes part in equals, hashCode and toString, but copy does
	// not assign it.
	@Override
	public void setLocale(Locale locale) {
		curLocale = locale;
	}

	// Splits one timestamp into txDt and tdHms using the inherited dateForm and timeForm
	// formatters; the annotations reserve 8 and 9 characters for these two fields.
	@Override
	public void setRequestTime(Date date) {
		setTxDt(dateForm.format(date));	// txDt compatibility 추가
		setTdHms(timeForm.format(date));	// tdHms compatibility 추가
	}




	// msgCd and sysMsg become empty strings rather than null, and both lists are cleared in place.
	// A list previously passed to setBascMsg or setAdMsg is therefore emptied for its caller too.
	@Override
	public void clearMessages() {
		msgCd = "";
		msgCnt = 0;
		bascMsg.clear();
		adMsg.clear();

		sysMsg = "";
	}

	// uuid is another name for globalUid; setUuid and set("globalUid") write the same field.
	@Override
	@XmlTransient
	public String getUuid() {
		return getGlobalUid();
	}

	@Override
	public void setUuid(String uuid) {
		setGlobalUid(uuid);
	}

	// systemId is stored in medTyp, replacing its "MAI" default, and getSystemId reads it back
	// from there.
	@Override
	public void setSystemId(String systemId) {
		setMedTyp(systemId);
	}

	@Override
	@XmlTransient
	public String getSystemId() {
		return getMedTyp();
	}

	// Returns the live map; anything callers put in it counts in equals, hashCode and toString.
	@Override
	@XmlTransient
	public Map<Object,Object> getDataContainer() {
		return dataContainer;
	}

	// Dispatches a key to its setter. Besides the 26 field names it accepts the aliases userId,
	// service, operation and application, the same 30 keys that get understands. A null key throws
	// NullPointerException from the string switch.
	@Override
    public void set(String key, Object value) {
        switch (key) {
            // Accepts an Integer directly, or any other non-null value whose toString parses as an
            // int, such as "3" or 3L. Null and unparsable text leave msgCnt unchanged, and the
            // message lists are not resized.
            case "msgCnt" :
                if(value instanceof Integer)
                    this.setMsgCnt((int) value);
                else if(value != null) {
                    try {
                        this.setMsgCnt(Integer.parseInt(value.toString()));
                    } catch (NumberFormatException ignored) {}
                }
                break;

            // Keys for plain string fields cast value with (String): a non-String value throws
            // ClassCastException, and null stores null in the field.
            case "chrgpMpNo" :
                this.setChrgpMpNo((String) value);
                break;
            case "userId" :
                this.setChrgpMpNo((String) value);
                break;

            case "pubIpAddr" :
                this.setPubIpAddr((String) value);
                break;

            case "macAddr" :
                this.setMacAddr((String) value);
                break;

            // A String replaces all detail messages with one, through addDetailMessage. A List is
            // stored as-is without element checks. Any other value, including null, is ignored.
            case "adMsg" :
                if(value instanceof  String)
                    this.addDetailMessage((String) value);
                else if(value instanceof List)
                    this.setAdMsg((List<String>) value);
                break;

            case "scrnNo" :
                this.setScrnNo((String) value);
                break;

            case "clsTxFlag" :
                this.setClsTxFlag((String) value);
                break;

            // A String goes through addMessage, so msgCnt becomes 1, and a List through
            // setBascMsg, so msgCnt becomes its size. Other values, including null, are ignored.
            case "bascMsg" :
                if(value instanceof String)
                    this.addMessage((String) value);
                else if(value instanceof List)
                    this.setBascMsg((List<String>) value);
                break;

            case "svcNm" :
                this.setSvcNm((String) value);
                break;
            case "service" :
                this.setSvcNm((String) value);
                break;

            case "fltr" :
                this.setFltr((String) value);
                break;

            /* BXM Only Referenced Dictionary
             */
            case "medTyp" :
                this.setMedTyp((String) value);
                break;
            // A Byte is stored directly. Other non-null values are parsed from toString as a
            // decimal byte, so 5 or "5" works. "200" lies outside -128..127 and, like other
            // unparsable text and null, is ignored.
            case "encryptFlag" :
                if(value instanceof Byte)
                    this.setEncryptFlag((Byte) value);
                else if(value != null) {
                    try {
                        this.setEncryptFlag(new Byte(value.toString()));
                    } catch (NumberFormatException ignored) {}
                }
                break;
            case "sysMsg" :
                this.setSysMsg((String) value);
                break;

            case "sysTypFlag" :
                this.setSysTypFlag((String) value);
                break;

            case "chrgpDeptCd" :
                this.setChrgpDeptCd((String) value);
                break;
            case "msgCd" :
                this.setMsgCd((String) value);
                break;

            case "rstTyp" :
                this.setRstTyp((String) value);
                break;

            case "interfaceId" :
                this.setInterfaceId((String) value);
                break;
            case "interfaceTyp" :
                this.setInterfaceTyp((String) value);
                break;

            case "operation" :
                this.setOpNm((String) value);
                break;
            case "opNm" :
                this.setOpNm((String) value);
                break;

            case "txDt" :
                this.setTxDt((String) value);
                break;
            case "receBzId" :
                this.setReceBzId((String) value);
                break;

            case "tdHms" :
                this.setTdHms((String) value);
                break;
            case "application" :
                this.setAppNm((String) value);
                break;
            case "appNm" :
                this.setAppNm((String) value);
                break;
            case "globalUid" :
                this.setGlobalUid((String) value);
                break;
            case "callTyp" :
                this.setCallTyp((String) value);
                break;

            // Unknown keys fail with IllegalArgumentException instead of being dropped, which is
            // also how a misspelt alias surfaces.
            default :
                throw new IllegalArgumentException("Not found element : " + key);
        }
    }

	// Reads by the same 30 keys as set: aliases return the underlying field, and unknown keys
	// throw IllegalArgumentException.
	@Override
    public Object get(String key) {
        switch (key) {
            case "msgCnt" :
                return this.getMsgCnt();
            case "chrgpMpNo" :
                return this.getChrgpMpNo();
            case "userId" :
                return this.getChrgpMpNo();
            case "pubIpAddr" :
                return this.getPubIpAddr();
            case "macAddr" :
                return this.getMacAddr();
            // Returns the msgCnt-padded copy, so the result can differ from the list given to
            // set("adMsg", list).
            case "adMsg" :
                return this.getAdMsg();
            case "scrnNo" :
                return this.getScrnNo();
            case "clsTxFlag" :
                return this.getClsTxFlag();
            // Returns the live bascMsg list itself, not a copy.
            case "bascMsg" :
                return this.getBascMsg();
            case "svcNm" :
                return this.getSvcNm();
            case "service" :
                return this.getSvcNm();
            case "fltr" :
                return this.getFltr();

            // BXM Only Referenced Dictionary

            case "medTyp" :
                return this.getMedTyp();
            case "encryptFlag" :
                return this.getEncryptFlag();
            case "sysMsg" :
                return this.getSysMsg();
            case "sysTypFlag" :
                return this.getSysTypFlag();
            case "chrgpDeptCd" :
                return this.getChrgpDeptCd();
            case "msgCd" :
                return this.getMsgCd();
            case "rstTyp" :
                return this.getRstTyp();
            case "interfaceId" :
                return this.getInterfaceId();
            case "interfaceTyp" :
                return this.getInterfaceTyp();
            case "operation" :
                return this.getOpNm();
            case "opNm" :
                return this.getOpNm();

            case "txDt" :
                return this.getTxDt();
            case "receBzId" :
                return this.getReceBzId();
            case "tdHms" :
                return this.getTdHms();
            case "application" :
                return this.getAppNm();
            case "appNm" :
                return this.getAppNm();

            case "globalUid" :
                return this.getGlobalUid();

            case "callTyp" :
                return this.getCallTyp();

            default :
                throw new IllegalArgumentException("Not found element : " + key);
        }
    }

	// Combines the same 28 fields that equals compares, in the same order, by the multiply-by-31
	// scheme, so equal headers hash alike. Because the fields are mutable, the hash changes
	// whenever one of them does.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((adMsg == null) ? 0 : adMsg.hashCode());
		result = prime * result
				+ ((appNm == null) ? 0 : appNm.hashCode());
		result = prime * result
				+ ((bascMsg == null) ? 0 : bascMsg.hashCode());
		result = prime * result
				+ ((callTyp == null) ? 0 : callTyp.hashCode());
		result = prime * result
				+ ((chrgpDeptCd == null) ? 0 : chrgpDeptCd.hashCode());
		result = prime * result
				+ ((chrgpMpNo == null) ? 0 : chrgpMpNo.hashCode());
		result = prime * result
				+ ((clsTxFlag == null) ? 0 : clsTxFlag.hashCode());
		result = prime * result
				+ ((dataContainer == null) ? 0 : dataContainer.hashCode());
		result = prime * result
				+ ((encryptFlag == null) ? 0 : encryptFlag.hashCode());
		result = prime * result
				+ ((fltr == null) ? 0 : fltr.hashCode());
		result = prime * result
				+ ((globalUid == null) ? 0 : globalUid.hashCode());
		result = prime * result
				+ ((interfaceId == null) ? 0 : interfaceId.hashCode());
		result = prime * result
				+ ((interfaceTyp == null) ? 0 : interfaceTyp.hashCode());
		result = prime * result
				+ ((curLocale == null) ? 0 : curLocale.hashCode());
		result = prime * result
				+ ((macAddr == null) ? 0 : macAddr.hashCode());
		result = prime * result
				+ ((medTyp == null) ? 0 : medTyp.hashCode());
		result = prime * result
				+ ((msgCd == null) ? 0 : msgCd.hashCode());
		result = prime * result
				+ ((msgCnt == null) ? 0 : msgCnt.hashCode());
		result = prime * result
				+ ((opNm == null) ? 0 : opNm.hashCode());
		result = prime * result
				+ ((pubIpAddr == null) ? 0 : pubIpAddr.hashCode());
		result = prime * result
				+ ((receBzId == null) ? 0 : receBzId.hashCode());
		result = prime * result
				+ ((rstTyp == null) ? 0 : rstTyp.hashCode());
		result = prime * result
				+ ((scrnNo == null) ? 0 : scrnNo.hashCode());
		result = prime * result
				+ ((svcNm == null) ? 0 : svcNm.hashCode());
		result = prime * result
				+ ((sysMsg == null) ? 0 : sysMsg.hashCode());
		result = prime * result
				+ ((sysTypFlag == null) ? 0 : sysTypFlag.hashCode());
		result = prime * result
				+ ((tdHms == null) ? 0 : tdHms.hashCode());
		result = prime * result
				+ ((txDt == null) ? 0 : txDt.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means an instance of a subclass never equals an
		// ExtendedBxmSystemHeader, even when every field matches.
		if (getClass() != obj.getClass())
			return false;
		ExtendedBxmSystemHeader other = (ExtendedBxmSystemHeader) obj;
		// The raw adMsg list is compared, not the msgCnt view from getAdMsg. Headers with the same
		// getAdMsg result but different stored lists are therefore unequal.
		if (adMsg == null) {
			if (other.adMsg != null)
				return false;
		} else if (!adMsg.equals(other.adMsg))
			return false;
		if (appNm == null) {
			if (other.appNm != null)
				return false;
		} else if (!appNm.equals(other.appNm))
			return false;
		if (bascMsg == null) {
			if (other.bascMsg != null)
				return false;
		} else if (!bascMsg.equals(other.bascMsg))
			return false;
		if (callTyp == null) {
			if (other.callTyp != null)
				return false;
		} else if (!callTyp.equals(other.callTyp))
			return false;
		if (chrgpDeptCd == null) {
			if (other.chrgpDeptCd != null)
				return false;
		} else if (!chrgpDeptCd.equals(other.chrgpDeptCd))
			return false;
		if (chrgpMpNo == null) {
			if (other.chrgpMpNo != null)
				return false;
		} else if (!chrgpMpNo.equals(other.chrgpMpNo))
			return false;
		if (clsTxFlag == null) {
			if (other.clsTxFlag != null)
				return false;
		} else if (!clsTxFlag.equals(other.clsTxFlag))
			return false;
		if (dataContainer == null) {
			if (other.dataContainer != null)
				return false;
		} else if (!dataContainer.equals(other.dataContainer))
			return false;
		if (encryptFlag == null) {
			if (other.encryptFlag != null)
				return false;
		} else if (!encryptFlag.equals(other.encryptFlag))
			return false;
		if (fltr == null) {
			if (other.fltr != null)
				return false;
		} else if (!fltr.equals(other.fltr))
			return false;
		if (globalUid == null) {
			if (other.globalUid != null)
				return false;
		} else if (!globalUid.equals(other.globalUid))
			return false;
		if (interfaceId == null) {
			if (other.interfaceId != null)
				return false;
		} else if (!interfaceId.equals(other.interfaceId))
			return false;
		if (interfaceTyp == null) {
			if (other.interfaceTyp != null)
				return false;
		} else if (!interfaceTyp.equals(other.interfaceTyp))
			return false;
		if (curLocale == null) {
			if (other.curLocale != null)
				return false;
		} else if (!curLocale.equals(other.curLocale))
			return false;
		if (macAddr == null) {
			if (other.macAddr != null)
				return false;
		} else if (!macAddr.equals(other.macAddr))
			return false;
		if (medTyp == null) {
			if (other.medTyp != null)
				return false;
		} else if (!medTyp.equals(other.medTyp))
			return false;
		if (msgCd == null) {
			if (other.msgCd != null)
				return false;
		} else if (!msgCd.equals(other.msgCd))
			return false;
		if (msgCnt == null) {
			if (other.msgCnt != null)
				return false;
		} else if (!msgCnt.equals(other.msgCnt))
			return false;
		if (opNm == null) {
			if (other.opNm != null)
				return false;
		} else if (!opNm.equals(other.opNm))
			return false;
		if (pubIpAddr == null) {
			if (other.pubIpAddr != null)
				return false;
		} else if (!pubIpAddr.equals(other.pubIpAddr))
			return false;
		if (receBzId == null) {
			if (other.receBzId != null)
				return false;
		} else if (!receBzId.equals(other.receBzId))
			return false;
		if (rstTyp == null) {
			if (other.rstTyp != null)
				return false;
		} else if (!rstTyp.equals(other.rstTyp))
			return false;
		if (scrnNo == null) {
			if (other.scrnNo != null)
				return false;
		} else if (!scrnNo.equals(other.scrnNo))
			return false;
		if (svcNm == null) {
			if (other.svcNm != null)
				return false;
		} else if (!svcNm.equals(other.svcNm))
			return false;
		if (sysMsg == null) {
			if (other.sysMsg != null)
				return false;
		} else if (!sysMsg.equals(other.sysMsg))
			return false;
		if (sysTypFlag == null) {
			if (other.sysTypFlag != null)
				return false;
		} else if (!sysTypFlag.equals(other.sysTypFlag))
			return false;
		if (tdHms == null) {
			if (other.tdHms != null)
				return false;
		} else if (!tdHms.equals(other.tdHms))
			return false;
		if (txDt == null) {
			if (other.txDt != null)
				return false;
		} else if (!txDt.equals(other.txDt))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Each field goes on its own line as label and value; null fields print as the text null,
		// and the lists and map print through their own toString.
		StringBuffer buffer = new StringBuffer();

		buffer.append("[ExtendedBxmSystemHeader:");

		buffer.append(" globalUid: ");
		buffer.append(globalUid).append("\n");

		buffer.append(" callTyp: ");
		buffer.append(callTyp).append("\n");

		buffer.append(" interfaceId: ");
		buffer.append(interfaceId).append("\n");

		buffer.append(" interfaceTyp: ");
		buffer.append(interfaceTyp).append("\n");

		buffer.append(" receBzId: ");
		buffer.append(receBzId).append("\n");

		buffer.append(" medTyp: ");
		buffer.append(medTyp).append("\n");

		buffer.append(" encryptFlag: ");
		buffer.append(encryptFlag).append("\n");

		buffer.append(" appNm: ");
		buffer.append(appNm).append("\n");

		buffer.append(" svcNm: ");
		buffer.append(svcNm).append("\n");

		buffer.append(" opNm: ");
		buffer.append(opNm).append("\n");

		buffer.append(" scrnNo: ");
		buffer.append(scrnNo).append("\n");

		buffer.append(" txDt: ");
		buffer.append(txDt).append("\n");

		buffer.append(" tdHms: ");
		buffer.append(tdHms).append("\n");

		buffer.append(" rstTyp: ");
		buffer.append(rstTyp).append("\n");

		buffer.append(" clsTxFlag: ");
		buffer.append(clsTxFlag).append("\n");

		buffer.append(" sysTypFlag: ");
		buffer.append(sysTypFlag).append("\n");

		buffer.append(" fltr: ");
		buffer.append(fltr).append("\n");

		buffer.append(" chrqpDeptCd: ");
		buffer.append(chrgpDeptCd).append("\n");

		buffer.append(" chrqpMpNo: ");
		buffer.append(chrgpMpNo).append("\n");

		buffer.append(" macAddr: ");
		buffer.append(macAddr).append("\n");

		buffer.append(" pubIpAddr: ");
		buffer.append(pubIpAddr).append("\n");

		buffer.append(" msgCd: ");
		buffer.append(msgCd).append("\n");

		buffer.append(" msgCnt: ");
		buffer.append(msgCnt).append("\n");

		// bascMsg and adMsg are printed as stored, so adMsg may show more or fewer entries than
		// getAdMsg would return.
		buffer.append(" bascMsg: ");
		buffer.append(bascMsg).append("\n");

		buffer.append(" adMsg: ");
		buffer.append(adMsg).append("\n");

		buffer.append(" sysMsg: ");
		buffer.append(sysMsg).append("\n");

		buffer.append(" locale: ");
		buffer.append(curLocale).append("\n");

		buffer.append(" dataContainer: ");
		buffer.append(dataContainer).append("\n");

		buffer.append("]");

		return buffer.toString();
	}

	// Joins the three names with slashes; for example, appNm "ACC", svcNm "SAcc01" and opNm "inq"
	// give "ACC/SAcc01/inq". A null part appears as the text null.
	@Override
	public String getTransactionCode() {
		return getApplication() + "/" + getService() + "/" + getOperation();
	}

	/**
	 * ExtendedBxmSystemHeader 내용의 물리적인 Copy<br/>
	 * (동일한 내용을 담은 새로운 인스턴스 생성, bascMsg.size()과 adMsg.size() 무관하게 msgCnt 복사)
	 *
	 * @return 설정값과 동일한 사본 ExtendedBxmSystemHeader 인스턴스
	 */
	@Override
	public ExtendedBxmSystemHeader copy() {

		// The new instance starts from its field defaults, including its own empty lists and map.
		// Only fields declared in this class are then assigned, and curLocale and dataContainer
		// are not copied.
		ExtendedBxmSystemHeader another = new ExtendedBxmSystemHeader();

		// Strings and the Byte flag are immutable, so sharing their references keeps the copy
		// independent.
		another.globalUid = this.globalUid;
		another.callTyp = this.callTyp;
		another.interfaceId = this.interfaceId;
		another.interfaceTyp = this.interfaceTyp;
		another.receBzId = this.receBzId;
		another.medTyp = this.medTyp;
		another.encryptFlag = this.encryptFlag;
		another.appNm = this.appNm;
		another.svcNm = this.svcNm;
		another.opNm = this.opNm;
		another.scrnNo = this.scrnNo;
		another.txDt = this.txDt;
		another.tdHms = this.tdHms;
		another.rstTyp = this.rstTyp;
		another.clsTxFlag = this.clsTxFlag;
		another.sysTypFlag = this.sysTypFlag;
		another.fltr = this.fltr;
		another.chrgpDeptCd = this.chrgpDeptCd;
		another.chrgpMpNo = this.chrgpMpNo;
		another.macAddr = this.macAddr;
		another.pubIpAddr = this.pubIpAddr;
		another.msgCd = this.msgCd;

		another.msgCnt = this.msgCnt;	// 자체 멤버 msgCnt 복사
		// msgCnt 개수만큼만이 아닌 전체 복사
		for(String message : bascMsg)
			another.bascMsg.add(message);

		// Elements go into the copy's own ArrayList, so later changes to either header's lists do
		// not affect the other.
		for(String message : adMsg)
			another.adMsg.add(message);

		another.sysMsg = this.sysMsg;

		return another;
	}


    /* -- BXM Dictionary */

	/**
	 * 헤더관련 상수값 정의<br/>
	 *
	 */
	public interface DICTIONARY {

		// 호출 유형
		int CALL_TYPE_SYNC = 1001;
		int CALL_TYPE_ASYNC = 1002;

		// 인터페이스 구분
		int INTERFACE_TYPE_EAI = 2001;
		int INTERFACE_TYPE_ANYLINK = 2002;
		int INTERFACE_TYPE_UI = 2003;

		// 마감 거래 중단
		int CLOAS_TRUE = 3001;
		int CLOAS_FALSE = 3002;

		// 연속거래구분
		int CONT_TR_REQ_NEXT = 4001;
		int CONT_TR_RES_YPRE_NNEXT = 4002;
		int CONT_TR_RES_NPRE_NNEXT = 4003;
		int CONT_TR_RES_NPRE_YNEXT = 4004;
		int CONT_TR_RES_YPRE_YNEXT = 4005;

		/* encryptFlag 영역 사용시 구분값 */
		/**
		 * 응답 기본전문 암호화 구분 위치값
		 */
		int ENCRYPTED = 0;
		/**
		 * 응답 기본전문 압축 요청 구분 위치값
		 */
		int COMPRESSED = 1;
		/**
		 * 응답 기본전문 압축 불가 구분 위치값
		 */
		int CANNOT_COMPRESSED = 2;
		/**
		 * ip4 구분 위치값<br/>
		 */
		int IPV4 = 4;
		/**
		 * ip6 구분 위치값<br/>
		 */
		int IPV6 = 5;
		/**
		 * 패킷분할 정보 비트 마스킹값
		 */
		byte PACKET_DIV_MASK = 3;
		/**
		 * 패킷분할 단일패킷 구분 정보값
		 */
		byte PACKET_DIV_SINGLE = 0;
		/**
		 * 패킷분할 multi 타입 시작패킷 구분 정보값
		 */
		byte PACKET_DIV_MULTI_BEGIN = 1;
		/**
		 * 패킷분할 multi 타입 중간패킷 구분 정보값
		 */
		byte PACKET_DIV_MULTI_MID = 2;
		/**
		 * 패킷분할 multi 타입 끝패킷 구분 정보값
		 */
		byte PACKET_DIV_END = 3;

		// 호출 유형
		enum CallType {

			/**
			 * The constant names are the single letters that resolveCallTyp matches after
			 * upper-casing; type() returns the numeric DICTIONARY code, and description() a
			 * display label.
			 */
			S(DICTIONARY.CALL_TYPE_SYNC, "Sync"),
			A(DICTIONARY.CALL_TYPE_ASYNC, "Async");

			private int type;
			private String description;

			CallType(int type, String description) {
				this.type = type;
				this.description = description;
			}

			public int type() {
				return type;
			}

			public String description() {
				return description;
			}

		}

		// 인터페이스 구분
		enum InterfaceType {

			/**
			 * E, A and U are the letters resolveInterfaceTyp accepts; each carries one of the
			 * codes 2001 to 2003 and a display description.
			 */
			E(DICTIONARY.INTERFACE_TYPE_EAI, "EAI"),
			A(DICTIONARY.INTERFACE_TYPE_ANYLINK, "Anylink"),
			U(DICTIONARY.INTERFACE_TYPE_UI, "UI");

			private int type;
			private String description;

			InterfaceType(int type, String description) {
				this.type = type;
				this.description = description;
			}

			public int type() {
				return type;
			}

			public String description() {
				return description;
			}

		}

		// 마감 거래 중단
		enum Cloas {

			/**
			 * resolveClsTxFlag accepts only N and F: N carries CLOAS_TRUE (3001) and F carries
			 * CLOAS_FALSE (3002).
			 */
			N(DICTIONARY.CLOAS_TRUE, "on"),
			F(DICTIONARY.CLOAS_FALSE, "off");

			private int type;
			private String description;

			Cloas(int type, String description) {
				this.type = type;
				this.description = description;
			}

			public int type() {
				return type;
			}

			public String description() {
				return description;
			}

		}

		/**
		 * 패킷분할 타입 분류
		 *
		 */
		enum PacketDivType {

			/**
			 * The type() values equal the two-bit codes 0 to 3 read from encryptFlag, so each
			 * constant's type() matches the masked value that packetDivType tests for it.
			 */
			SINGLE(DICTIONARY.PACKET_DIV_SINGLE, "Single Packet"),
			MULTI_BEGIN(DICTIONARY.PACKET_DIV_MULTI_BEGIN, "Multi Devided Packet Begin"),
			MULTI_MID(DICTIONARY.PACKET_DIV_MULTI_MID, "Multi Devided Packet Middle"),
			MULTI_END(DICTIONARY.PACKET_DIV_END, "Multi Devided Packet End");

			private int type;
			private String description;

			PacketDivType(int type, String description) {
				this.type = type;
				this.description = description;
			}

			public int type() {
				return type;
			}

			public String description() {
				return description;
			}

		}


	}

}
