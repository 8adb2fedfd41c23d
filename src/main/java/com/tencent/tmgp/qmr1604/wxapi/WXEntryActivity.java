/*
 * Empty subclass of BaseWXEntryActivity in this package; it adds nothing to the inherited
 * behavior.
 */
package com.tencent.tmgp.qmr1604.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
