// Stand-in for MTA (Tencent's analytics, com.tencent.stat), which no registry serves and which can't be
// reached from here: each event is logged.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {
    private static final String TAG = "StatService";

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        Log.d(TAG, "event " + event + (properties == null ? "" : " " + properties));
    }

    public static void onResume(Context context) {
        // This only logs, unlike MTA, where onResume and onPause together record a page visit and
        // how long it lasted.
        Log.d(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause");
    }
}
