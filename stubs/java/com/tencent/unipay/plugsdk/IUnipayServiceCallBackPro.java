// Stand-in for Midas (Tencent's pay plugin), which no registry serves: the callback the plugin calls.
package com.tencent.unipay.plugsdk;

import android.os.RemoteException;

public interface IUnipayServiceCallBackPro {
    void UnipayCallBack(UnipayResponse response) throws RemoteException;

    void UnipayNeedLogin() throws RemoteException;

    abstract class Stub implements IUnipayServiceCallBackPro {
    }
}
