// Stand-in for MSDK (Tencent's QQ / WeChat sign-in SDK), which no registry serves: the game's observer.
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

public interface WGPlatformObserver {
    void OnLoginNotify(LoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(RelationRet ret);

    String OnCrashExtMessageNotify();
}
