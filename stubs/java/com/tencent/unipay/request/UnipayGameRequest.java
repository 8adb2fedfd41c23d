// Stand-in for Midas (Tencent's pay plugin), which no registry serves: a game coin purchase.
package com.tencent.unipay.request;

public class UnipayGameRequest {
    public String offerId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String zoneId;
    public String pf;
    public String pfKey;
    public String acctType;
    public byte[] resData;
    public boolean isCanChange;
    public String saveValue;
}
