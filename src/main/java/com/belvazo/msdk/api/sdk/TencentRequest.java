/*
 * Adds a POST to any full URL through MRequestManager's post, so the reply comes back on the main
 * thread in the same way.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;

import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.http.RequestParams;

public class TencentRequest extends MRequestManager {

	public TencentRequest(Context context) {
		super(context);
	}

	/**
	 * The second step of a payment, posted to the URL that the order gave. showProgress is passed
	 * false by every caller and shows nothing.
	 */
	public void paySecondRequest(String url, RequestParams params, MRequestCallBack callBack, boolean showProgress) {
		post(url, params, callBack);
	}
}
