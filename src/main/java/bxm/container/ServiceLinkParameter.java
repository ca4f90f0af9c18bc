/*
 * Read and write contract for a linked call's transaction code, new-transaction flag, call type
 * and link-transaction flag.
 */
package bxm.container;

public interface ServiceLinkParameter {
	public String getTrxCd();
	public boolean isNewTran();
	public ServiceLinkCallType getCallType();
	public void setTrxCd(String trxCd);
	public void setNewTran(boolean newTran);
	public void setCallType(ServiceLinkCallType type);
	
	public boolean isLinkTrx();
	public void setLinkTrx(boolean linkTrx);
}
