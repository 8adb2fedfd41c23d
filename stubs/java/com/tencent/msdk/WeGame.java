// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: the platform ids.
package com.tencent.msdk;

public class WeGame {
    public static final int WXPLATID = 1;
    public static final int QQPLATID = 2;
    public static final int QQHALL = 3;
}
