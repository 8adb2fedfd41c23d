// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: a wake-up result.
package com.tencent.msdk.api;

public class WakeupRet {
}
