/*
 * Holds the SDK's ids and switches, read once from a Properties object and fixed from then on.
 */
package com.belvazo.msdk.api;

import java.util.Properties;

/**
 * The SDK settings (assets/sdk_info.properties).
 */
public class InitBean {
	private final String appid;
	private final String appkey;
	private final String wxAppid;
	private final String merchantId;
	private final int isTencentPayTest;
	private final int ucDebug;

	/**
	 * info must not be null. Missing keys give "" or 0, and a non-numeric flag such as "yes" makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public InitBean(Properties info) {
		appid = info.getProperty("appid", "");
		appkey = info.getProperty("appkey", "");
		wxAppid = info.getProperty("wxAppid", "");
		merchantId = info.getProperty("merchantId", "");
		isTencentPayTest = Integer.parseInt(info.getProperty("isTencentPayTest", "0"));
		ucDebug = Integer.parseInt(info.getProperty("ucDebug", "0"));
	}

	public String getAppid() {
		return appid;
	}

	public String getAppkey() {
		return appkey;
	}

	public String getWxAppid() {
		return wxAppid;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public int getIsTencentPayTest() {
		return isTencentPayTest;
	}

	public int getUcDebug() {
		return ucDebug;
	}
}
