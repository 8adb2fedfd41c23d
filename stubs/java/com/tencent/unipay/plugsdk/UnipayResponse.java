// Stand-in for Midas (Tencent's pay plugin), which no registry serves: a payment's outcome.
package com.tencent.unipay.plugsdk;

public class UnipayResponse {
    public int resultCode;
    public int payChannel;
    public int payState;
    public int provideState;
    public int realSaveNum;
    public String resultMsg;
    public String extendInfo;
}
