// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: the app's keys.
package com.tencent.msdk.api;

public class MsdkBaseInfo {
    public String qqAppId;
    public String qqAppKey;
    public String offerId;
    public String wxAppId;
    public String msdkKey;
}
