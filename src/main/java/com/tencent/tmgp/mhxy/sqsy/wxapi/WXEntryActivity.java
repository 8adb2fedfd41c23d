/*
 * Empty subclass of BaseWXEntryActivity; every behavior comes from the inherited base class.
 */
package com.tencent.tmgp.mhxy.sqsy.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
