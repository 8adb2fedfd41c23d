// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: a login result. A
// platform app hands it back in an intent's extras, under the "msdk_" keys below.
package com.tencent.msdk.api;

import android.content.Intent;

public class LoginRet {
    /** Token types of getTokenByType. */
    public static final int TOKEN_ACCESS = 1;
    public static final int TOKEN_PAY = 2;

    public int flag;
    public String desc = "";
    public int platform;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public String access_token = "";
    public String pay_token = "";

    public String getAccessToken() {
        return access_token;
    }

    public String getTokenByType(int type) {
        return type == TOKEN_PAY ? pay_token : access_token;
    }

    void copyFrom(LoginRet ret) {
        flag = ret.flag;
        desc = ret.desc;
        platform = ret.platform;
        open_id = ret.open_id;
        pf = ret.pf;
        pf_key = ret.pf_key;
        access_token = ret.access_token;
        pay_token = ret.pay_token;
    }

    public void putInto(Intent intent) {
        intent.putExtra("msdk_flag", flag);
        intent.putExtra("msdk_desc", desc);
        intent.putExtra("msdk_platform", platform);
        intent.putExtra("msdk_open_id", open_id);
        intent.putExtra("msdk_pf", pf);
        intent.putExtra("msdk_pf_key", pf_key);
        intent.putExtra("msdk_access_token", access_token);
        intent.putExtra("msdk_pay_token", pay_token);
    }

    /** The result an intent carries, or null when it carries none. */
    public static LoginRet from(Intent intent) {
        if (intent == null || !intent.hasExtra("msdk_flag")) {
            return null;
        }
        LoginRet ret = new LoginRet();
        ret.flag = intent.getIntExtra("msdk_flag", -1);
        ret.desc = intent.getStringExtra("msdk_desc");
        ret.platform = intent.getIntExtra("msdk_platform", 0);
        ret.open_id = intent.getStringExtra("msdk_open_id");
        ret.pf = intent.getStringExtra("msdk_pf");
        ret.pf_key = intent.getStringExtra("msdk_pf_key");
        ret.access_token = intent.getStringExtra("msdk_access_token");
        ret.pay_token = intent.getStringExtra("msdk_pay_token");
        return ret;
    }

    public String toLogStr() {
        return "flag=" + flag + " desc=" + desc + " platform=" + platform + " open_id=" + open_id
                + " pf=" + pf;
    }

    @Override
    public String toString() {
        return "LoginRet{" + toLogStr() + "}";
    }
}
