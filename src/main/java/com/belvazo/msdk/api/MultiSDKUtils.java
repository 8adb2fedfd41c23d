/*
 * Static helpers over the app's private preferences file, its assets and the package manager.
 * Login data is stored under fixed keys: the platform record under "yyb" and the SDK account under
 * token, userid and username. Each getter returns "" until the matching setter has run.
 */
package com.belvazo.msdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class MultiSDKUtils {

	/** The SDK settings in assets. */
	public static final String SDK_INFO = "sdk_info.properties";
	private static final String PREFS = "sqSdkPrefs";

	public static int getIdByName(String name, String type, String packageName, Context context) {
		// Returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, packageName);
	}

	/**
	 * The login record saved after a QQ / WeChat login (JSON with the tokens, pf and openid).
	 */
	public static String getYYB(Context context) {
		return prefs(context).getString("yyb", "");
	}

	public static void setYYB(Context context, String data) {
		// commit writes to disk before it returns, so a read right after it sees the new value.
		prefs(context).edit().putString("yyb", data).commit();
	}

	public static String getToken(Context context) {
		return prefs(context).getString("token", "");
	}

	public static String getUserid(Context context) {
		return prefs(context).getString("userid", "");
	}

	public static String getUsername(Context context) {
		return prefs(context).getString("username", "");
	}

	/**
	 * Keeps the account that the SDK server's token check gave.
	 */
	public static void setUser(Context context, String token, String userid, String username) {
		prefs(context).edit().putString("token", token).putString("userid", userid)
				.putString("username", username).commit();
	}

	public static boolean checkPackInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The properties file of that name in assets, or null when there is none.
	 */
	public static Properties readPropertites(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				Properties properties = new Properties();
				// Read as UTF-8, so values can hold non-Latin text directly.
				properties.load(new InputStreamReader(in, "UTF-8"));
				return properties;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Null covers both a missing file and a failed read, so callers must check for it.
			return null;
		}
	}

	private static SharedPreferences prefs(Context context) {
		// In private mode only this app can read the stored tokens.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
