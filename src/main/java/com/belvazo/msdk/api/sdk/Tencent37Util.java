/*
 * Makes sure the payment plugin package is installed and is not older than the APK bundled in
 * assets, and otherwise starts the system installer for the bundled copy. checkPayPlugin drives
 * the flow, and it reports failure to the listener before it launches any install. Versions are
 * compared only when the app's own versionCode has risen above the value stored in the shared
 * preferences file, so the bundled APK is copied and inspected once per app upgrade. Copies go to
 * the cache directory and reach the installer through a content URI from PluginFileProvider.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Tencent37Util {
	

	public static final String APP_VERSION = "sqAppVersion";
	public static final String MULTI_PREFS = "sqPrefs";
	
	
	
	/**
	 * Returns true only when the plugin is installed and needs no update. False means the listener
	 * has already received onFailture(-1, ...) and an install may be under way.
	 */
	public static boolean checkPayPlugin(Context mcontext, SQResultListener listener) {
		boolean result = false;
		
		// 检查是否安装了：腾讯支付插件
		if (!MultiSDKUtils.checkPackInstalled(mcontext,
				"com.tencent.unipay")) {

			showToastView(mcontext, "您没有安装腾讯支付插件，需要先安装");

			listener.onFailture(-1, "没有安装支付插件");

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) // 判断是否插入了存储卡
			{

				installAssetsApk(mcontext, "TencentUnipay.apk");

			} else // 没有发现存储设备
			{
				showToastView(mcontext, "没有发现存储设备,或已经连接USB存储模式");

			}

		} else {
			// 检查支付插件版本更新代码
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) // 判断是否插入了存储卡
			{
				// The stored version defaults to 0, so on first run any app versionCode triggers
				// the check. Example: stored 0 and current 5 means the APK is copied and 5 is
				// stored; on the next launch 5 > 5 is false, and the check is skipped.
				int oldAppVersion = getCommonPrefsInt(mcontext,
						APP_VERSION, 0);
				int newAppVersion = getInstalledAppVersion(mcontext,
						mcontext.getPackageName());

				BelvaZoCore.sendLog("记录的APP版本号:" + oldAppVersion + 
						"  当前App版本号:" + newAppVersion);
				if (newAppVersion > oldAppVersion) {
					String pluginPath = copyAssetsApp2Cache(mcontext,
							"TencentUnipay.apk");
					// 复制成功才记录版本号，否则下次仍然检查更新
					if (!"".equals(pluginPath)) {
						setCommonPrefsInt(mcontext, APP_VERSION, newAppVersion);
					}

					int oldPluginVersion = getInstalledAppVersion(
							mcontext, "com.tencent.unipay");
					int newPluginVersion = getUnInstalledAppVersion(
							mcontext, pluginPath);

					BelvaZoCore.sendLog(
							"当前支付插件版本号:" + oldPluginVersion + 
							"  App中的插件版本号:" + newPluginVersion);
					// Example: an installed plugin versionCode of 3 with a bundled 4 shows the
					// prompt, starts the install and returns false. An installed 4 falls through
					// to true. A missing package or an unreadable archive counts as 1.
					if (newPluginVersion > oldPluginVersion) {
						showToastView(mcontext, "您安装的插件版本较低，需要更新");

						listener.onFailture(-1,
								"更新支付插件");

						installApkByPath(mcontext, pluginPath);
						return result;
					}

				}

			}

			result = true;

		}

		return result;
	}
	

	/**
	 * Casts the context to Activity, so callers must pass an Activity. The toast is posted to the
	 * UI thread, so this can be called from any thread.
	 */
	public static void showToastView(final Context context, final String msg) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * 安装assets中的apk
	 */
	public static boolean installAssetsApk(Context context, String fileName) {
		boolean result = false;

		try {

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";

			String path = context.getCacheDir().getAbsolutePath();// 应用私有目录，其他应用无法替换
			File newFile = new File(path, fileName);
			System.out.println("插件保存路径:" + newFile.getAbsolutePath());

			// Copies the asset in 1024-byte chunks and overwrites any earlier copy.
			// Try-with-resources closes both streams even when a read or write fails.
			try (InputStream is = context.getAssets().open(fileName);
					FileOutputStream fos = new FileOutputStream(newFile)) {
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
			}

			File f = new File(path + "/" + fileName);
			if (f.exists()) {
				System.out.println("支付插件存在：" + f.getAbsolutePath());
				intent.setDataAndType(PluginFileProvider.getUri(context, f), type);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);

			} else {
				System.out.println("支付插件不存在!");
			}
			// result becomes true once this point is reached, whether or not the file existed.
			// Only an exception, which is reported by toast, leaves it false.
			result = true;
		} catch (Exception e) {
			showToastView(context, "支付插件安装失败:" + e.getMessage());
		}

		return result;

	}

	/**
	 * 复制Assets中的app到应用私有目录并返回文件路径
	 */
	public static String copyAssetsApp2Cache(Context context, String fileName) {
		// Returns the absolute path of the copy. It returns an empty string when the copy is
		// missing or when any exception occurs, and exceptions are dropped without a message.
		String result = "";

		try {

			String path = context.getCacheDir().getAbsolutePath();// 应用私有目录，其他应用无法替换
			File newFile = new File(path, fileName);
			System.out.println("文件保存路径:" + newFile.getAbsolutePath());

			try (InputStream is = context.getAssets().open(fileName);
					FileOutputStream fos = new FileOutputStream(newFile)) {
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
			}

			File f = new File(path + "/" + fileName);
			if (f.exists()) {
				System.out.println("文件复制成功：" + f.getAbsolutePath());
				return f.getAbsolutePath();
			} else {
				System.out.println("文件复制不成功!");
				return "";
			}
		} catch (Exception e) {
		}

		return result;

	}

	/**
	 * 存储整型偏好配置信息
	 * 
	 * @param prefName
	 *            偏好配置信息key
	 * @param prefValue
	 *            偏好配置信息value
	 */
	public static void setCommonPrefsInt(Context context, String prefName,
			int prefValue) {
		SharedPreferences sp = context.getSharedPreferences(MULTI_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(prefName, prefValue);
		// commit writes synchronously, so the stored version is persisted before checkPayPlugin
		// goes on.
		edit.commit();
	}

	/**
	 * 获取整型偏好配置信息
	 * 
	 * @param prefName
	 *            偏好配置信息key
	 * @param defaultValue
	 *            默认值
	 */
	public static int getCommonPrefsInt(Context context, String prefName,
			int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(MULTI_PREFS,
				Context.MODE_PRIVATE);
		return sp.getInt(prefName, defaultValue);
	}

	/**
	 * 获取已安装的app版本号
	 */
	public static int getInstalledAppVersion(Context context, String pack) {
		PackageInfo packageInfo = null;
		try {
			// Returns 1 when the package is not found, which matches getUnInstalledAppVersion's
			// default. Two unknown versions therefore compare equal, and no install is started.
			packageInfo = context.getPackageManager().getPackageInfo(pack, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}

		if (packageInfo == null)
			return 1;

		return packageInfo.versionCode;

	}

	/**
	 * 获取未安装的app的版本号
	 */
	public static int getUnInstalledAppVersion(Context context, String apkPath) {

		int oldVersion = 1;
		if (apkPath != null && "" != apkPath) {
			PackageManager pm = context.getPackageManager();
			// Reads versionCode from the APK file without installing it. A null result keeps the
			// default of 1.
			PackageInfo info = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				oldVersion = info.versionCode;
			}
		}

		return oldVersion;

	}

	/**
	 * 根据路径安装apk
	 */
	public static boolean installApkByPath(Context context, String filePath) {
		boolean result = false;

		try {

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";

			File f = new File(filePath);
			// Only existing files ending in .apk are passed to the installer. Other paths are
			// logged and still return true.
			if (f.exists() && filePath.endsWith(".apk")) {
				System.out.println("文件存在，开始安装" + f.getAbsolutePath());
				intent.setDataAndType(PluginFileProvider.getUri(context, f), type);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);

			} else {
				System.out.println("文件不存在,或者不是apk文件!");
			}
			result = true;
		} catch (Exception e) {
			showToastView(context, "支付插件安装失败:" + e.getMessage());
		}

		return result;

	}
	
	
}
