/*
 * Mutable bean implementing ServiceLinkParameter: four fields with plain getters and setters, no
 * validation, and defaults of null and false. This is the kind of value AsyncResponse hands to its
 * interceptor.
 */
package bxm.container;

public class GenericServiceLinkParameter implements ServiceLinkParameter {
  private String trxCd;
  private boolean newTran;
  private ServiceLinkCallType callType;
  private boolean linkTrx;

  @Override
  public String getTrxCd() {
    return trxCd;
  }

  @Override
  public boolean isNewTran() {
    return newTran;
  }

  @Override
  public ServiceLinkCallType getCallType() {
    return callType;
  }

  @Override
  public void setTrxCd(String trxCd) {
    this.trxCd = trxCd;
  }

  @Override
  public void setNewTran(boolean newTran) {
    this.newTran = newTran;
  }

  @Override
  public void setCallType(ServiceLinkCallType callType) {
    this.callType = callType;
  }

  @Override
  public void setLinkTrx(boolean linkTrx) {
    this.linkTrx = linkTrx;
  }

  @Override
  public boolean isLinkTrx() {
    return linkTrx;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Starts with a line break, so the output begins on its own line when appended to other text.
    builder.append("\nGenericServiceLinkParameter [trxCd=");
    builder.append(trxCd);
    builder.append(", newTran=");
    builder.append(newTran);
    builder.append(", callType=");
    builder.append(callType);
    builder.append(", linkTrx=");
    builder.append(linkTrx);
    builder.append("]");
    return builder.toString();
  }

}
