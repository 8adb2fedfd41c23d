/*
 * Singleton for a game launcher that checks for updated game assemblies and downloads them.
 * initConfiguration must run first: it reads the bundled settings and sets the files folder.
 * downloadAndParseGameConfig then fetches the remote config, which fills the web versions and the
 * assembly base URL that the URL and file helpers build on. httpGet and httpDownloadFiles run on
 * new threads, and their callbacks run on those threads, not on the main one.
 */
package com.teltanex.rm1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The launcher's settings, the game's update server and the files of the downloaded assemblies.
 */
public class AppHelper {
    private static final String TAG = "AppHelper";
    private static final String SETTINGS = "launcher.properties";
    private static final String CATALOG = "assemblies.xml";
    private static final int TIMEOUT = 10000;
    /**
     * Created lazily by getInstance; every caller shares the public fields below.
     */
    private static AppHelper instance = null;

    /**
     * Defaults until initConfiguration and downloadAndParseGameConfig overwrite them. The WEB_
     * values stay 0 or "" if the config has never been fetched.
     */
    public int REQUIRE_UPGRADE_LOGIC = 1;
    public int INSTALLED_APP_VERSION_CODE = 0;
    public int WEB_APP_VERSION_CODE = 0;
    public String INSTALLED_LOGIC_VERSION_CODE = "";
    public String WEB_LOGIC_VERSION_CODE = "";
    public String GameAppId = "";
    public ChannelInfo channelInfo = new ChannelInfo();

    private String gameConfigUrl = "";
    /**
     * Filled by the game config. Until then it is empty, so assembly URLs start with "/".
     */
    private String assemblyUrl = "";
    /**
     * Null until initConfiguration succeeds; every local assembly path is built under it.
     */
    private File filesDir = null;

    public class ChannelInfo {
        public String ChannelId = "";
    }

    /**
     * An inner, non-static class, so outside code creates it with helper.new HttpDownloadPairs().
     * size is the expected byte count and is used only for progress. md5 is the expected hex
     * digest.
     */
    public class HttpDownloadPairs {
        public String url;
        public File destFile;
        public int size;
        public String md5;
    }

    public interface HttpGetGameConfigResult {
        void OnResult(int result, String data);
    }

    public interface HttpGetResult {
        void OnResult(int code, InputStream stream);
    }

    public interface HttpDownloadFilesResult {
        void OnResult(List<HttpDownloadPairs> failedResults);
    }

    public interface HttpDownloadProgress {
        void OnProgress(float value);
    }

    public interface DoDownloadTimeoutProcess {
        void OnDoTimeout();
    }

    public static synchronized AppHelper getInstance() {
        if (instance == null)
            instance = new AppHelper();
        return instance;
    }

    /**
     * Reads the launcher settings from assets and the installed app version from the package
     * manager. Returns false when either can't be read.
     */
    public boolean initConfiguration(Context context) {
        try {
            Properties settings = new Properties();
            try (InputStream in = context.getAssets().open(SETTINGS)) {
                settings.load(in);
            }
            channelInfo.ChannelId = settings.getProperty("ChannelId", "");
            GameAppId = settings.getProperty("GameAppId", "");
            gameConfigUrl = settings.getProperty("GameConfigUrl", "");
            // A non-numeric value throws NumberFormatException, and the catch turns it into false.
            REQUIRE_UPGRADE_LOGIC = Integer.parseInt(settings.getProperty("REQUIRE_UPGRADE_LOGIC", "1"));
            INSTALLED_APP_VERSION_CODE = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            // Fields set before a failing step keep their new values. filesDir is set last, so it
            // stays null on any failure.
            filesDir = context.getFilesDir();
            return true;
        } catch (Exception e) {
            logE("initConfiguration failed: " + e);
            return false;
        }
    }

    /**
     * Gets the game config (JSON: AppVersion, LogicVersion, AssemblyUrl) from the update server.
     * The result is 0 with the config's text, or below 0.
     */
    public void downloadAndParseGameConfig(final HttpGetGameConfigResult result) {
        httpGet(gameConfigUrl, new HttpGetResult() {
            @Override
            public void OnResult(int code, InputStream stream) {
                // httpGet reports a failure as a negative code, e.g. -404 for a 404 answer or -1
                // for an I/O error, and it is passed on unchanged.
                if (code < 0) {
                    result.OnResult(code, "");
                    return;
                }
                // The stream must be read here, because httpGet disconnects once this callback
                // returns.
                String data = inputStreamToString(stream);
                try {
                    JSONObject config = new JSONObject(data);
                    WEB_APP_VERSION_CODE = config.getInt("AppVersion");
                    WEB_LOGIC_VERSION_CODE = config.getString("LogicVersion");
                    assemblyUrl = config.getString("AssemblyUrl");
                    // The fields are set before the callback, so the callback can already use the
                    // URL helpers. A config that lacks a key gives -2, but keys read before it
                    // keep their new values.
                    result.OnResult(0, data);
                } catch (Exception e) {
                    logE("Game config can't be read: " + e);
                    result.OnResult(-2, data);
                }
            }
        });
    }

    public String getHttpAssemblyCatalogUrl() {
        // Uses the web logic version, so it only has meaning after the config has been fetched.
        return getHttpAssemblyFileUrl(WEB_LOGIC_VERSION_CODE, CATALOG);
    }

    public String getHttpAssemblyFileUrl(String version, String name) {
        // For assemblyUrl A, version "3" and name "x" the result is "A/3/x". Nothing is trimmed,
        // so a trailing "/" in A gives a doubled separator.
        return assemblyUrl + "/" + version + "/" + name;
    }

    public File getAssemblyDir() {
        return new File(filesDir, "Assemblies");
    }

    public File getLocalAssemblyFile(String name) {
        return new File(getAssemblyDir(), name);
    }

    public File getAssemblyVersionDoneFile() {
        // One marker per web logic version, e.g. "done.2" for version "2". With no config fetched
        // the name is just "done.".
        return new File(getAssemblyDir(), "done." + WEB_LOGIC_VERSION_CODE);
    }

    /**
     * The catalog saved by the last finished update, or "" when none has been saved.
     */
    public String loadLocalLogicCatalog() {
        File file = getLocalAssemblyFile(CATALOG);
        // "" means both "no saved catalog" and "read failed", since inputStreamToString also
        // returns "" on error.
        if (!file.exists())
            return "";
        try {
            return inputStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }

    public boolean saveLocalLogicCatalog(String catalogData) {
        // getBytes uses the platform charset, which on Android is UTF-8, matching the UTF-8 read
        // in loadLocalLogicCatalog.
        return saveDataToFile(getLocalAssemblyFile(CATALOG), catalogData.getBytes());
    }

    /**
     * The catalog shipped with the app in assets.
     */
    public String loadInstalledLogicCatalog(Context context) {
        try {
            // inputStreamToString closes the opened asset stream.
            return inputStreamToString(context.getAssets().open(CATALOG));
        } catch (IOException e) {
            logE("Installed catalog can't be read: " + e);
            return "";
        }
    }

    /**
     * button2 and its listener are left out when button2 is empty.
     */
    public static void showAlert(Context context, String title, String message,
                                 String button1, DialogInterface.OnClickListener listener1,
                                 String button2, DialogInterface.OnClickListener listener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button1, listener1);
        if (!TextUtils.isEmpty(button2))
            builder.setNegativeButton(button2, listener2);
        // show must run on the main thread, so callers inside download callbacks must switch
        // threads first.
        builder.show();
    }

    /**
     * Closes the launcher; the process is left to Android.
     */
    public static void quitApplication(Context context) {
        ((Activity) context).finish();
    }

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Compares dotted versions part by part, as numbers where both parts are digits: "1.10" is
     * newer than "1.9". A missing part counts as 0.
     */
    public static int compareVersions(String a, String b) {
        // "1.2" and "1.2.0" are equal, since the missing part counts as "0". For "1.2a" against
        // "1.10", the parts "2a" and "10" are compared as strings, so the first is newer.
        // BigInteger keeps long digit runs from overflowing. Only the sign of the result has
        // meaning.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0)
                return c;
        }
        return 0;
    }

    public static void deleteFileWithPrefix(File dir, String prefix) {
        // listFiles returns null when dir is missing or is not a folder, and then nothing is
        // deleted. Failed deletes are ignored.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.getName().startsWith(prefix))
                file.delete();
        }
    }

    public static boolean saveDataToFile(File file, byte[] data) {
        // Creates missing parent folders. An existing file is overwritten, not appended to.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            logE("Save " + file + " failed: " + e);
            return false;
        }
    }

    /**
     * 1 on Wi-Fi, 0 on another network, -1 with none.
     */
    public static int checkNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is still connecting, counts as none.
        if (info == null || !info.isConnected())
            return -1;
        // Any other transport, e.g. mobile data, gives 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    /**
     * GETs url on a background thread. The callback gets the HTTP code and the body, or a code
     * below 0 and null.
     */
    public static void httpGet(final String url, final HttpGetResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        logE("GET " + url + " answered " + code);
                        // Every non-200 answer is negated, e.g. 404 becomes -404.
                        result.OnResult(-code, null);
                        return;
                    }
                    // The callback runs on this worker thread and must finish reading before it
                    // returns, because finally then disconnects.
                    result.OnResult(code, conn.getInputStream());
                } catch (IOException e) {
                    logE("GET " + url + " failed: " + e);
                    result.OnResult(-1, null);
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }).start();
    }

    public static String inputStreamToString(InputStream stream) {
        // Always closes the given stream and decodes it as UTF-8. Any failure gives "", which
        // callers can't tell apart from empty content.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out, null);
            return out.toString("UTF-8");
        } catch (Exception e) {
            logE("Read failed: " + e);
            return "";
        }
    }

    /**
     * Children are deleted first because File.delete fails on a folder that still has entries. A
     * plain file has no listing and is deleted directly. Failures are ignored.
     */
    public static void deleteFolderRecursive(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files)
                deleteFolderRecursive(child);
        }
        file.delete();
    }

    /**
     * Downloads each file on a background thread and checks its md5. Progress goes from 0 to 1
     * over the bytes of all the files. The files that fail are handed back; a read timeout also
     * calls timeout.
     */
    public static void httpDownloadFiles(final List<HttpDownloadPairs> pairs, final HttpDownloadFilesResult result,
                                         final HttpDownloadProgress progress, final DoDownloadTimeoutProcess timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long total = 0;
                for (HttpDownloadPairs pair : pairs)
                    total += pair.size;
                // Kept at 1 or more, so an empty list or all-zero sizes don't divide by zero.
                final long totalBytes = Math.max(total, 1);
                // An array, so that the anonymous Counter can add to it.
                final long[] done = {0};
                List<HttpDownloadPairs> failed = new ArrayList<>();
                // Files are fetched one after another, and a failure moves on to the next file
                // instead of stopping.
                for (HttpDownloadPairs pair : pairs) {
                    try {
                        HttpURLConnection conn = open(pair.url);
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                            throw new IOException("answered " + conn.getResponseCode());
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        pair.destFile.getParentFile().mkdirs();
                        try (InputStream in = conn.getInputStream();
                             OutputStream out = new FileOutputStream(pair.destFile)) {
                            copyStream(in, out, new Counter() {
                                @Override
                                public void add(byte[] buf, int len) {
                                    md5.update(buf, 0, len);
                                    done[0] += len;
                                    // Example: with sizes 300 and 700, 150 bytes into the first
                                    // file give 0.15. Capped at 1 for files larger than declared.
                                    // Called on this worker thread.
                                    progress.OnProgress(Math.min(1f, (float) done[0] / totalBytes));
                                }
                            });
                        }
                        conn.disconnect();
                        // toHex gives lowercase hex. The check ignores case, and a null expected
                        // md5 never matches.
                        String sum = toHex(md5.digest());
                        if (!sum.equalsIgnoreCase(pair.md5)) {
                            logE(pair.url + " md5 " + sum + " should be " + pair.md5);
                            // A mismatched file is removed so that a bad copy isn't left in place.
                            pair.destFile.delete();
                            failed.add(pair);
                        }
                    } catch (SocketTimeoutException e) {
                        logE(pair.url + " timed out");
                        failed.add(pair);
                        timeout.OnDoTimeout();
                    } catch (Exception e) {
                        logE(pair.url + " failed: " + e);
                        failed.add(pair);
                    }
                }
                // Called once, on this worker thread, with an empty list when every file passed.
                result.OnResult(failed);
            }
        }).start();
    }

    private interface Counter {
        void add(byte[] buf, int len);
    }

    /**
     * The counter sees each chunk right after it is written. buf is reused on the next read, so
     * the counter must use it before returning.
     */
    private static void copyStream(InputStream in, OutputStream out, Counter counter) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
            if (counter != null)
                counter.add(buf, len);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
