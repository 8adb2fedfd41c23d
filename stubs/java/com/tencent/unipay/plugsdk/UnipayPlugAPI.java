// Stand-in for Midas (Tencent's pay plugin), a billing service that is not rebuilt here. LaunchPay asks
// for a session (no open key: UnipayNeedLogin) and otherwise answers unpaid, from its own thread as the
// plugin's binder would. Only a test's own setAnswerForTest call makes it answer paid (0), or not at all
// (null: the plugin closed without calling back).
package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.unipay.request.UnipayGameRequest;

public class UnipayPlugAPI {
    private static final String TAG = "UnipayPlugAPI";
    public static final int UNPAID = 2;
    private static Integer answer = UNPAID;
    private String offerId;
    private String env;

    public UnipayPlugAPI(Context context) {
    }

    public static void setAnswerForTest(Integer resultCode) {
        answer = resultCode;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setLogEnable(boolean enable) {
    }

    public void LaunchPay(final UnipayGameRequest request, final IUnipayServiceCallBackPro callBack) {
        Log.d(TAG, "LaunchPay offerId=" + offerId + " env=" + env + " saveValue=" + request.saveValue);
        final Integer resultCode = answer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (request.openKey == null || request.openKey.isEmpty()) {
                        callBack.UnipayNeedLogin();
                    } else if (resultCode != null) {
                        UnipayResponse response = new UnipayResponse();
                        response.resultCode = resultCode;
                        response.resultMsg = resultCode == 0 ? "" : "未支付";
                        response.realSaveNum = resultCode == 0 ? Integer.parseInt(request.saveValue) : 0;
                        callBack.UnipayCallBack(response);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "callback failed", e);
                }
            }
        }).start();
    }
}
