/*
 * Sends form-encoded POSTs to the SDK server and returns the reply text or an error message to a
 * callback. The constructor reads the base address once. verifyTokenRequst and payOrderRequest add
 * their paths and go through post, which does the network work on a new thread. post then hands
 * the result back through a Handler on the main looper. Subclasses reuse post with full URLs.
 */
package com.belvazo.msdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Requests to the SDK server (the "server" address in the SDK settings). Each is a form POST on a
 * background thread; the callback runs on the main thread.
 */
public class MRequestManager {
	private final String server;

	public MRequestManager(Context context) {
		Properties info = MultiSDKUtils.readPropertites(context, MultiSDKUtils.SDK_INFO);
		// A missing settings file or key leaves server empty, so the URL is just "/token" or
		// "/order". new URL rejects that, and the callback gets an error.
		server = info == null ? "" : info.getProperty("server", "");
	}

	/**
	 * Checks the platform login (pdata: puid and flag as JSON, ptoken: the access token) and gets
	 * the SDK account. showProgress is passed false by every caller and shows nothing.
	 */
	public void verifyTokenRequst(String pdata, String ptoken, MRequestCallBack callBack, boolean showProgress) {
		RequestParams params = new RequestParams();
		params.put("pdata", pdata);
		params.put("ptoken", ptoken);
		post(server + "/token", params, callBack);
	}

	/**
	 * Asks for an order; the reply gives moid and data.
	 */
	public void payOrderRequest(RequestParams params, MRequestCallBack callBack, boolean showProgress) {
		post(server + "/order", params, callBack);
	}

	protected void post(final String url, final RequestParams params, final MRequestCallBack callBack) {
		// The Handler is bound to the main looper whichever thread calls post, so the callback
		// always runs on the main thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = null;
				String error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = conn.getOutputStream()) {
						out.write(params.toString().getBytes("UTF-8"));
					}
					// Only 200 counts as success. For any other code, e.g. 500, the body is not
					// read and the message carries the code.
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						try (InputStream in = conn.getInputStream()) {
							byte[] buf = new byte[4096];
							int len;
							while ((len = in.read(buf)) != -1) {
								body.write(buf, 0, len);
							}
						}
						content = body.toString("UTF-8");
					} else {
						error = "网络请求失败:" + code;
					}
					conn.disconnect();
				} catch (Exception e) {
					// Any failure, including a malformed URL or a 10 second timeout, becomes an
					// error message, not an exception on this thread.
					error = "网络请求失败:" + e.getMessage();
				}
				BelvaZoCore.sendLog("请求 " + url + " 返回:" + (error == null ? "成功" : error));
				final String result = content;
				final String errorMsg = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (errorMsg == null) {
							callBack.onRequestSuccess(result);
						} else {
							callBack.onRequestError(errorMsg);
						}
					}
				});
			}
		}).start();
	}
}
