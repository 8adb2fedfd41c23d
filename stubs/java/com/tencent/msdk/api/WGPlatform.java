// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves. The sign-in itself is
// not rebuilt: WGLogin answers as the platform app would, QQ by reporting a successful login to the
// observer, WeChat by starting the app's wxapi.WXEntryActivity with that result in its extras. Results
// carried in an intent (LoginRet.putInto) reach the observer through handleCallback.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.consts.EPlatform;

import java.util.UUID;

public class WGPlatform {
    private static final String TAG = "WGPlatform";
    private static Activity activity;
    private static WGPlatformObserver observer;
    private static LoginRet record;

    public static void Initialized(Activity gameActivity, MsdkBaseInfo baseInfo) {
        activity = gameActivity;
        record = null;
        Log.d(TAG, "Initialized qqAppId=" + baseInfo.qqAppId + " wxAppId=" + baseInfo.wxAppId);
    }

    public static void WGSetPermission(int permission) {
        // The permission is only logged and never used again here, unlike MSDK, where it sets the
        // permissions that a QQ sign-in asks the user for.
        Log.d(TAG, "WGSetPermission " + permission);
    }

    public static void WGSetObserver(WGPlatformObserver platformObserver) {
        observer = platformObserver;
    }

    public static boolean wakeUpFromHall(Intent intent) {
        LoginRet ret = LoginRet.from(intent);
        return ret != null && ret.platform == WeGame.QQHALL;
    }

    public static void handleCallback(Intent intent) {
        LoginRet ret = LoginRet.from(intent);
        if (ret != null) {
            notifyLogin(ret);
        }
    }

    public static boolean WGIsPlatformInstalled(EPlatform platform) {
        String pack = platform == EPlatform.ePlatform_QQ ? "com.tencent.mobileqq" : "com.tencent.mm";
        try {
            activity.getPackageManager().getPackageInfo(pack, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void WGLogin(EPlatform platform) {
        Log.d(TAG, "WGLogin " + platform);
        final LoginRet ret = new LoginRet();
        ret.platform = platform == EPlatform.ePlatform_QQ ? WeGame.QQPLATID : WeGame.WXPLATID;
        ret.open_id = newToken();
        ret.pf = platform == EPlatform.ePlatform_QQ ? "qq" : "wechat";
        ret.pf_key = newToken();
        ret.access_token = newToken();
        ret.pay_token = newToken();
        if (platform == EPlatform.ePlatform_QQ) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyLogin(ret);
                }
            });
        } else {
            Intent intent = new Intent();
            intent.setClassName(activity, activity.getPackageName() + ".wxapi.WXEntryActivity");
            ret.putInto(intent);
            activity.startActivity(intent);
        }
    }

    public static void WGLogout() {
        Log.d(TAG, "WGLogout");
        record = null;
    }

    /** Fills ret with the current login record; returns its platform, 0 when nobody is logged in. */
    public static int WGGetLoginRecord(LoginRet ret) {
        if (record == null) {
            return 0;
        }
        ret.copyFrom(record);
        return ret.platform;
    }

    public static void WGRefreshWXToken() {
        final LoginRet ret = new LoginRet();
        if (record != null) {
            ret.copyFrom(record);
        }
        ret.flag = 2005;
        ret.access_token = newToken();
        ret.pay_token = newToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyLogin(ret);
            }
        });
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onDestory(Activity gameActivity) {
        Log.d(TAG, "onDestory");
        record = null;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        handleCallback(data);
    }

    private static void notifyLogin(LoginRet ret) {
        if (ret.flag == 0 || ret.flag == 2005) {
            record = new LoginRet();
            record.copyFrom(ret);
        }
        Log.d(TAG, "OnLoginNotify " + ret.toLogStr());
        if (observer != null) {
            observer.OnLoginNotify(ret);
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
