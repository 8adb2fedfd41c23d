// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: a friends query result.
package com.tencent.msdk.remote.api;

public class RelationRet {
}
