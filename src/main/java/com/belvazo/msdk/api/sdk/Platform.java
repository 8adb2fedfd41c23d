/*
 * Base class for a login and pay platform. The constructor stores the settings and calls
 * initPlatform. login and pay set isInProgress and hand off to loginPlatform and payPlatform; pay
 * first gets an order from the SDK server. loginSuccessCallBack saves the verified account.
 * context and listener are static, so each new instance or login overwrites them for every user.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login and pay platform: the game calls it, the subclass talks to the platform's SDK, and this
 * class talks to the SDK server (token check and order).
 */
public abstract class Platform {
	/**
	 * Set by each constructor; loginSuccessCallBack uses it to save the account.
	 */
	public static Context context;
	public static SQResultListener listener;
	protected InitBean init;
	protected SQResultListener initListener;
	/** The platform login record sent with an order. */
	protected String pdata;
	/** True while a login or pay is under way; the subclass clears it at each end. */
	protected boolean isInProgress = false;
	protected HashMap<String, String> userMap;

	public Platform(Context context, InitBean init, SQResultListener initListener) {
		Platform.context = context;
		this.init = init;
		this.initListener = initListener;
		// This runs inside the constructor, so in a subclass it runs before that subclass's field
		// initializers and constructor body.
		initPlatform();
	}

	protected abstract void initPlatform();

	protected abstract void loginPlatform(SQResultListener loginListener);

	protected abstract void payPlatform(Context context, String doid, String dpt,
			String dcn, String dsid, String dsname, String dext,
			String drid, String drname, int drlevel, float dmoney,
			int dradio, String moid, String data, SQResultListener payListener);

	public abstract void logout(Context context, SQResultListener listener);

	public void login(Context context, SQResultListener listener) {
		// Static, so the next login overwrites it.
		Platform.listener = listener;
		isInProgress = true;
		loginPlatform(listener);
	}

	/**
	 * Empty here, so the listener gets no call unless a subclass overrides this method.
	 */
	public void changeAccount(Context context, SQResultListener listener) {
	}

	public void submitRoleInfo(HashMap<String, String> infos) {
		BelvaZoCore.sendLog("submitRoleInfo:" + infos);
	}

	/**
	 * Asks the SDK server for an order and hands its moid and data to payPlatform. A failed
	 * request or a refused order reports 203.
	 */
	public void pay(final Context context, final String doid, final String dpt, final String dcn,
			final String dsid, final String dsname, final String dext, final String drid, final String drname,
			final int drlevel, final float dmoney, final int dradio, final SQResultListener payListener) {
		isInProgress = true;
		RequestParams params = new RequestParams();
		params.put("token", MultiSDKUtils.getToken(context));
		// pdata is null if nothing has set it, and RequestParams then sends an empty value.
		params.put("pdata", pdata);
		params.put("doid", doid);
		params.put("dpt", dpt);
		params.put("dcn", dcn);
		params.put("dsid", dsid);
		params.put("dsname", dsname);
		params.put("dext", dext);
		params.put("drid", drid);
		params.put("drname", drname);
		// Numbers are sent as text: drlevel 1 gives "1", dmoney 6f gives "6.0" and dradio 10 gives
		// "10".
		params.put("drlevel", "" + drlevel);
		params.put("dmoney", "" + dmoney);
		params.put("dradio", "" + dradio);
		new MRequestManager(context).payOrderRequest(params, new MRequestCallBack() {

			@Override
			public void onRequestSuccess(String content) {
				try {
					JSONObject obj = new JSONObject(content);
					// A body that isn't JSON, or a missing state, moid or data, throws
					// JSONException and ends in the 203 path.
					if (obj.getInt("state") == 1) {
						payPlatform(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname, drlevel,
								dmoney, dradio, obj.getString("moid"), obj.getJSONObject("data").toString(), payListener);
						return;
					}
					// A refused order reuses the error path, so isInProgress is cleared and msg
					// goes out with 203 ("" when it is absent).
					onRequestError(obj.optString("msg"));
				} catch (JSONException e) {
					onRequestError("下单失败:" + e.getMessage());
				}
			}

			@Override
			public void onRequestError(String errorMsg) {
				isInProgress = false;
				payListener.onFailture(203, errorMsg);
			}
		}, false);
	}

	/**
	 * The token check's reply: on success the account (token, userid, username) is saved and
	 * handed to the listener, else 203.
	 */
	protected void loginSuccessCallBack(String content, SQResultListener listener) {
		try {
			JSONObject obj = new JSONObject(content);
			// Any state other than 1, e.g. 0, fails with the server's msg and saves nothing.
			if (obj.getInt("state") != 1) {
				listener.onFailture(203, obj.optString("msg"));
				return;
			}
			JSONObject data = obj.getJSONObject("data");
			Bundle bundle = new Bundle();
			bundle.putString("token", data.getString("token"));
			bundle.putString("userid", data.getString("userid"));
			bundle.putString("username", data.getString("username"));
			// The account is saved before the listener runs, so the listener can already read it
			// through MultiSDKUtils.
			MultiSDKUtils.setUser(context, bundle.getString("token"), bundle.getString("userid"),
					bundle.getString("username"));
			listener.onSuccess(bundle);
		} catch (JSONException e) {
			listener.onFailture(203, "登录验证失败:" + e.getMessage());
		}
	}

	public static String mapToJson(HashMap<String, String> map) {
		JSONObject obj = new JSONObject();
		try {
			// Key order follows HashMap iteration and is not fixed. Android's JSONObject drops a
			// key whose value is null, and a null key throws, which comes out as
			// IllegalArgumentException.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				obj.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return obj.toString();
	}

	/**
	 * These lifecycle hooks are empty here; the activity forwards its events so that a subclass
	 * can override them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
