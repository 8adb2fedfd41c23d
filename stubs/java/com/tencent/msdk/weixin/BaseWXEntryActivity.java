// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: the activity WeChat
// returns to. It hands the result in its intent to MSDK and closes.
package com.tencent.msdk.weixin;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.msdk.api.WGPlatform;

public class BaseWXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WGPlatform.handleCallback(getIntent());
        finish();
    }
}
