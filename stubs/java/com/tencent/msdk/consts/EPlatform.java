// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: the platforms.
package com.tencent.msdk.consts;

public enum EPlatform {
    ePlatform_Weixin, ePlatform_QQ
}
