/*
 * Drives the app's launch screen. It shows any numbered splash images, reads the local
 * configuration, downloads a game configuration and an XML catalog of assemblies, downloads each
 * asset whose version differs from the local catalog, and then opens MainActivity. Each network
 * callback packs its result into a HashMap and posts it to mHandler, so every next step runs
 * through handleMessage on the thread that created the activity. The chain runs initAfterSplash,
 * downloadGameConfig, checkGameAssemblies, handleDownloadLogicCatalog, updateAssemblies and
 * handleUpdateAssemblies, and ends in startGameActivity or a quit or retry dialog. isMainView,
 * progressBar and lblTips are shared by the two UI methods, so the main layout is set only once.
 */
package com.teltanex.rm1;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belvazo.msdk.BelvaZoCore;
import com.sy37.sdk.library.res.R;
import com.tencent.msdk.api.WGPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppMainActivity extends Activity {

    /**
     * Set to this activity in onCreate; the anonymous dialog listeners and AppHelper calls use it
     * because inside those classes this names the listener.
     */
    Context mContext = null;
    /**
     * Values of Message.what that mHandler routes. Each is posted by the matching asynchronous
     * callback below, and MSG_HANDLE_SPLASH_SWITCH by the delayed runnable in showSplash.
     */
    private final int MSG_HANDLE_DOWNLOAD_CFG_FINISH = 1;
    private final int MSG_HANDLE_DOWNLOAD_LOGIC_CATALOG_FINISH = 2;
    private final int MSG_HANDLE_UPDATE_ASSEMIBLIES_FINISH = 3;
    private final int MSG_HANDLE_UPDATE_PROGRESS = 4;
    private final int MSG_HANDLE_UPDATE_ASSEMIBLIES_TIMEOUT = 5;
    private final int MSG_HANDLE_SPLASH_SWITCH = 6;
    /**
     * Runs when the activity already exists and receives a new intent; the intent is passed to
     * WGPlatform.handleCallback whichever way wakeUpFromHall answers.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        BelvaZoCore.sendLog("MainActivity onNewIntent");

        if (WGPlatform.wakeUpFromHall(intent)) {
            WGPlatform.handleCallback(intent);

        } else {
            WGPlatform.handleCallback(intent);
        }
    }

    private ProgressBar progressBar = null;
    private TextView lblTips = null;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity; the AppHelper callbacks post here, so all dialogs and view changes happen on that
     * thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every sender except the splash timer puts a HashMap in obj; for
            // MSG_HANDLE_SPLASH_SWITCH obj stays null, which the cast allows and showSplash never
            // reads.
            HashMap<String, Object> msgMap = (HashMap<String, Object>)msg.obj;
            switch (msg.what){
                case MSG_HANDLE_DOWNLOAD_CFG_FINISH:{
                    handleDownloadGameConifgFinish(msgMap);
                }
                break;

                case  MSG_HANDLE_DOWNLOAD_LOGIC_CATALOG_FINISH:{
                    handleDownloadLogicCatalog(msgMap);
                }
                break;
                case MSG_HANDLE_UPDATE_ASSEMIBLIES_FINISH:{
                    handleUpdateAssemblies(msgMap);
                }
                break;
                case MSG_HANDLE_UPDATE_PROGRESS:{
                  handleUpdateProgress(msgMap);
                }
                break;
                case MSG_HANDLE_UPDATE_ASSEMIBLIES_TIMEOUT:{
                  handleUpdateTimeout(msgMap);
                }
                break;
                case MSG_HANDLE_SPLASH_SWITCH:{
                    showSplash();
                }
            }
        }
    };

    /**
     * Only informs the user: the dialog has a single OK button, and nothing here retries, quits or
     * changes the download state.
     */
    void handleUpdateTimeout(final HashMap<String, Object> msgMap){
        AppHelper.showAlert(mContext, getString(R.string.notice),
                getString(R.string.download_timeout),
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                "",
                null);
    }

    /**
     * Progress values arrive as fractions from 0 to 1 and are scaled to the bar's 0 to 100 range,
     * so 0.37 becomes 37. The first call swaps in the main layout and caches the bar.
     */
    void handleUpdateProgress(final HashMap<String, Object> msgMap){
        if (!isMainView){
            setContentView(com.tencent.tmgp.qmr1604.R.layout.main);
            isMainView = true;
        }

        // The values are boxed Floats from pushProgressValue, and the cast unboxes them.
        float p = (float)msgMap.get("value");
        float subp = (float)msgMap.get("subValue");

        if(progressBar == null)
        {
            progressBar = this.findViewById(com.tencent.tmgp.qmr1604.R.id.my_progress);
            progressBar.setMax(100);
        }

        progressBar.setProgress((int)(p * 100));
        progressBar.setSecondaryProgress((int)(subp * 100));
    }

    /**
     * Handles the result of downloadGameConfig. A negative result offers quit or retry, and retry
     * starts the whole configuration download again. Otherwise checkGameAssemblies decides: true
     * means the game can start now, false means a catalog download is running and
     * handleDownloadLogicCatalog continues from there.
     */
    void handleDownloadGameConifgFinish(final HashMap<String, Object> msgMap){
        int result = (int)msgMap.get("result");
        String s = (String)msgMap.get("data");
        if (result < 0){
            AppHelper.showAlert(this,
                    getString(R.string.app_name),
                    (getString(R.string.config_download_failed)+"\r\n cid:"+ AppHelper.getInstance().channelInfo.ChannelId+" aid:"+ AppHelper.getInstance().GameAppId),
                    getString(R.string.quit_game),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); AppHelper.quitApplication(mContext); }
            },
                    getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); downloadGameConfig();
                        }
                    });
            return;
        }else{
            if (checkGameAssemblies())
                startGameActivity();
        }
    }

    /**
     * Compares the server catalog with the local one and downloads every asset that the local
     * catalog lacks or lists with a different version. For a negative code, retry calls
     * checkGameAssemblies again, which repeats the version checks and, if still needed, fetches
     * the catalog again.
     */
    void handleDownloadLogicCatalog(final HashMap<String, Object> msgMap){
        int code = (int)msgMap.get("code");
        final String catalogData = (String) msgMap.get("catalogData");

        AppHelper.logD("Download Assemblies Catalog Finished.. Result:" + code);

        if (code < 0){
            AppHelper.showAlert(this,
                    getString(R.string.app_name),
                    getString(R.string.catalog_download_failed),
                    getString(R.string.quit_game),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppHelper.quitApplication(mContext);
                        }
                    },
                    getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (checkGameAssemblies())
                                startGameActivity();
                        }
                    });
            return;
        }

        Map<String, Map<String, String>> webCatalog = parseLogicCatalog(catalogData);

        //先检查本地更新信息表是否存在
        //如果不存在拿安装目录的
        String slocalCatalog = AppHelper.getInstance().loadLocalLogicCatalog();
        if (slocalCatalog.equals("")) {
            slocalCatalog = AppHelper.getInstance().loadInstalledLogicCatalog(mContext);
        }
        Map<String, Map<String, String>> localCatalog = parseLogicCatalog(slocalCatalog);

        // If either catalog is empty, it is handled as a failed download: the quit / retry dialog.
        if (webCatalog.size() == 0 || localCatalog.size() == 0){
            AppHelper.logE("Web Or Local Catalog is empty !!!! webCatalog.size = " + webCatalog.size() + " localCatalog.size = " + localCatalog.size() + "MB");
            // The failure branch is reused by recursing with code -1; that call returns before any
            // parsing, so the recursion stops after one level.
            msgMap.put("code", -1);
            handleDownloadLogicCatalog(msgMap);
            return;
        }

        // Running total of bytes to download, summed from each asset's size attribute. Assets of
        // 3145728 and 1048576 bytes give 4194304, which the mobile-download prompt shows as 4.0
        // after dividing by 1024 twice.
        int lenbytes  = 0;
        final List<AppHelper.HttpDownloadPairs> urls = new ArrayList<>();
        //比较Catalogs. Urls 是需要下载的列表
        Iterator<Map.Entry<String, Map<String, String>>> iter = webCatalog.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = iter.next();
            String name = entry.getKey();
            Map<String, String> wd = entry.getValue();

            // The GameAssetsSummary entry carries a capitalised Version attribute rather than
            // version, so this lookup skips it.
            if (wd.get("version") == null)//最开始的元素没有 version,要去掉
                continue;

            // An asset found locally is kept only when the version strings are equal. Any other
            // string, older or newer, triggers a download, because equals is used rather than a
            // numeric comparison.
            if (localCatalog.containsKey(name)) {
                Map<String, String> ld = localCatalog.get(name);
                AppHelper.logD("compare :" + name + " old:" + ld.get("version") + "|new:" + wd.get("version"));
                if (ld.get("version").equals(wd.get("version")))
                    continue;
            }
            AppHelper.HttpDownloadPairs pair = AppHelper.getInstance().new HttpDownloadPairs();
            pair.url = AppHelper.getInstance().getHttpAssemblyFileUrl(wd.get("version"), name);
            pair.destFile = AppHelper.getInstance().getLocalAssemblyFile(name);
            // Sizes are parsed as int, so lenbytes is an int sum.
            pair.size = Integer.valueOf(wd.get("size"));
            pair.md5 = wd.get("md5");
            lenbytes += pair.size;

            AppHelper.logD("found an old assemibly:" + name);

            urls.add(pair);
        }

        // When nothing differs, the server catalog becomes the local one, files starting with done
        // are removed from the assembly folder, and a one-byte done marker is written. Once the
        // folder and that marker exist, checkGameAssemblies returns true without fetching the
        // catalog.
        if (urls.size() == 0){
            AppHelper.logD("No entries to update");
            // If either save fails, only an error is logged and the game is not started.
            if (!AppHelper.getInstance().saveLocalLogicCatalog(catalogData)) {
                AppHelper.logE("Save assemblies.xml to local failed !");
            } else {

                AppHelper.deleteFileWithPrefix(AppHelper.getInstance().getAssemblyDir(), "done");

                if (!AppHelper.saveDataToFile(AppHelper.getInstance().getAssemblyVersionDoneFile(), new byte[1])) {
                    AppHelper.logE("Save xxxxxxx.done to local failed !");
                } else {
                    startGameActivity();
                }
            }
        }
        else {
            // Runs once all downloads have succeeded. The catalog is saved only after success, so
            // a partial update is not recorded; the next launch compares against the old catalog
            // and downloads the differing files again.
            UpdateAssembiesResult onUpdateAssembiesResult = new UpdateAssembiesResult() {
                @Override
                public void OnResult(int result) {
                    if (result >= 0) {
                        showLaunchingTips(getString(R.string.update_done));

                        if (!AppHelper.getInstance().saveLocalLogicCatalog(catalogData)) {
                            AppHelper.logE("Save assemblies.xml to local failed !");
                        } else {
                            if (!AppHelper.saveDataToFile(AppHelper.getInstance().getAssemblyVersionDoneFile(), new byte[1])) {
                                AppHelper.logE("Save xxxxxxx.done to local failed !");
                            } else {
                                startGameActivity();
                            }
                        }

                    } else {
                        showLaunchingTips(getString(R.string.update_failed));
                    }
                }
            };

            // Copied into a final local so that the dialog listener can read it.
            final float updateBytesLength = lenbytes;
            // For any network status other than 1, the user must first confirm the download size
            // or quit; with status 1 the download starts at once.
            if (AppHelper.checkNetworkStatus(mContext) != 1) {
                AppHelper.showAlert(mContext,
                        getString(R.string.notice),
                        String.format(getString(R.string.confirm_mobile_download),updateBytesLength / 1024.0 / 1024.0),
                        getString(R.string.quit_game),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppHelper.quitApplication(mContext);
                            }
                        },
                        getString(R.string.proceed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                AppHelper.logD("Updating Assemblies Count = " + urls.size() + " Bytes:" + updateBytesLength);

                                showLaunchingTips(String.format(getString(R.string.updating_files), urls.size()));

                                updateAssemblies(urls, onUpdateAssembiesResult);
                            }
                        });
            } else {
                AppHelper.logD("Updating Assemblies Size" + updateBytesLength / 1024 / 1024);

                showLaunchingTips(String.format(getString(R.string.updating_files), urls.size()));

                updateAssemblies(urls, onUpdateAssembiesResult);
            }
        }
    }

    /**
     * Called when httpDownloadFiles finishes. Failed pairs lead to quit or retry, and retry
     * downloads only those pairs with the same result callback, so the success path still saves
     * the catalog once all of them have arrived. An empty list reports success with 0.
     */
    void handleUpdateAssemblies(final HashMap<String, Object> msgMap){
        final List<AppHelper.HttpDownloadPairs> failedResults = (List)msgMap.get("failedResults");
        final UpdateAssembiesResult result = (UpdateAssembiesResult)msgMap.get("result");

        AppHelper.logD("Update Assemblies finished! failed size = " + failedResults.size());

        if (failedResults.size() != 0){
            AppHelper.showAlert(this,
                    getString(R.string.app_name),
                    getString(R.string.update_failed),
                    getString(R.string.quit_game),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppHelper.quitApplication(mContext);
                        }
                    },
                    getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showLaunchingTips(String.format(getString(R.string.updating_files), failedResults.size()));
                            updateAssemblies(failedResults, result);
                        }
                    });


        }
        else{
            result.OnResult(0);
        }
    }

    /**
     * Returns the Version attribute of the first GameAssetsSummary element, or an empty string if
     * there is none or the XML fails to parse. initAfterSplash uses it to record the installed
     * logic version from the bundled catalog.
     */
    String parseVersionFromLogicCatalog(String catalogData){
        String ret = "";
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(catalogData));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT){
                switch (event){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:{
                        if ("GameAssetsSummary".equals(parser.getName())){
                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count;++i)
                            {
                                if (parser.getAttributeName(i).equals("Version")) {
                                    ret = parser.getAttributeValue(i);
                                    return ret;
                                }
                            }
                        }
                    }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                try {
                    event = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                    AppHelper.logE(e.getMessage());
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            AppHelper.logE(e.getMessage());
        }
        return ret;
    }

    /**
     * Maps each asset's name attribute to all of that asset's attributes, and stores the
     * GameAssetsSummary attributes under that name. Assets without a name are dropped, a repeated
     * name keeps the last one, and a parse error returns whatever was collected before it. Empty
     * input gives an empty map.
     */
    Map<String, Map<String, String>> parseLogicCatalog(String catalogData){
        Map<String, Map<String, String>>set = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(catalogData));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT){
                switch (event){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:{
                        if ("GameAssetsSummary".equals(parser.getName())) {
                            int count = parser.getAttributeCount();
                            Map<String, String> attrs = new HashMap<>(1);
                            for (int i = 0; i < count; ++i) {
                                attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                            set.put("GameAssetsSummary", attrs);
                        }else  if ("asset".equals(parser.getName())){
                            int count = parser.getAttributeCount();
                            Map<String, String> attrs = new HashMap<>(1);
                            String name = "";
                            for (int i = 0; i < count;++i)
                            {
                                if (parser.getAttributeName(i).equals("name"))
                                    name = parser.getAttributeValue(i);

                                attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                            if (!"".equals(name))
                                set.put(name, attrs);
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                try {
                    event = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                    AppHelper.logE(e.getMessage());
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            AppHelper.logE(e.getMessage());
        }
        return set;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the anonymous listeners and AppHelper calls that run later.
        mContext = this;
        initWithSplash();
    }
    /**
     * Resource ids still to show; showSplash takes them from the front.
     */
    ArrayList<Integer> splashs = null;
    /**
     * Becomes true once the main layout replaces the splash, set by whichever of
     * handleUpdateProgress and showLaunchingTips runs first.
     */
    boolean isMainView = false;

    /**
     * Collects drawables named splash_0, splash_1 and so on, stopping at the first index that
     * getIdentifier reports as missing with 0. With splash_0 and splash_2 but no splash_1, only
     * splash_0 is shown. When none are found, it goes straight to initAfterSplash.
     */
    void initWithSplash()
    {
        splashs = new ArrayList<>();

        for (int i = 0;;++i)
        {
            int id = getResources().getIdentifier("splash_"+i, "drawable", getPackageName());
            if (id == 0)
                break;
            splashs.add(id);
        }

        AppHelper.logD("Found Splash Image:"+splashs.size());

        if (splashs.size() == 0){
            initAfterSplash();
            return;
        }

        setContentView(R.layout.splash);

        showSplash();
    }

    /**
     * Loads the next image into whichever ViewSwitcher child is hidden and flips to it, then sends
     * MSG_HANDLE_SPLASH_SWITCH 2000 ms later to call this method again. With two images,
     * initAfterSplash runs about 4 seconds after the first is shown.
     */
    void showSplash(){

        // This empty-list case is what ends the splash loop, when the timer fires after the last
        // image.
        if (splashs == null || splashs.size() == 0) {
            initAfterSplash();
            return;
        }

        int id = splashs.get(0);
        splashs.remove(0);

        ViewSwitcher vs = this.findViewById(com.tencent.tmgp.qmr1604.R.id.switcher);
        ImageView iv0 = this.findViewById(com.tencent.tmgp.qmr1604.R.id.splashscreen0);
        ImageView iv1 = this.findViewById(com.tencent.tmgp.qmr1604.R.id.splashscreen1);

        if (vs.getDisplayedChild() == 0){
            iv1.setImageResource(id);
            vs.showNext();
        }else{
            iv0.setImageResource(id);
            vs.showPrevious();
        }

        // A plain Handler on this thread runs the delayed runnable, which then messages mHandler;
        // the delay is how long each image stays on screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = mHandler.obtainMessage(MSG_HANDLE_SPLASH_SWITCH);
                mHandler.sendMessage(message);
            }
        },2000);
    }

    /**
     * A failed configuration read leaves the error tip on screen and stops. With
     * REQUIRE_UPGRADE_LOGIC at 0 the game opens without any download; otherwise the installed
     * catalog's version is stored for checkGameAssemblies and the configuration download begins.
     */
    void initAfterSplash(){
        if (!initGameEnv()) {
            return;
        }

        if (AppHelper.getInstance().REQUIRE_UPGRADE_LOGIC == 0) {
            startGameActivity();
        } else {
            AppHelper.getInstance().INSTALLED_LOGIC_VERSION_CODE = parseVersionFromLogicCatalog(AppHelper.getInstance().loadInstalledLogicCatalog(mContext));
            AppHelper.logD(" INSTALLED_LOGIC_VERSION_CODE :" + AppHelper.getInstance().INSTALLED_LOGIC_VERSION_CODE);

            downloadGameConfig();
        }
    }

    boolean initGameEnv(){
        if (!AppHelper.getInstance().initConfiguration(mContext)) {
            showLaunchingTips(getString(R.string.config_read_failed));
            return false;
        }
        return true;
    }

    /**
     * The callback only posts result and data to mHandler, so handleDownloadGameConifgFinish does
     * the rest on that handler's thread.
     */
    void downloadGameConfig(){
        AppHelper.getInstance().downloadAndParseGameConfig(new AppHelper.HttpGetGameConfigResult() {
            @Override
            public void OnResult(int result, String data) {
                Message message = mHandler.obtainMessage(MSG_HANDLE_DOWNLOAD_CFG_FINISH);
                HashMap<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("data",data);
                message.obj = map;
                mHandler.sendMessage(message);
            }
        });
    }


    /**
     * Called from the download progress callback; it posts both fractions to mHandler so the bar
     * is changed on that handler's thread. updateAssemblies always passes 0 for sub.
     */
    void pushProgressValue(float main, float sub){
        Message message = mHandler.obtainMessage(MSG_HANDLE_UPDATE_PROGRESS);
        HashMap<String, Object> map = new HashMap<>();
        map.put("value", main);
        map.put("subValue", sub);
        message.obj = map;
        mHandler.sendMessage(message);
    }

    /**
     * Returns true when the game can start without the catalog: the server app version is higher,
     * the server logic is not newer than the installed logic, or the assembly folder and its done
     * marker both exist. Otherwise it starts the catalog download and returns false, and the
     * result arrives later as MSG_HANDLE_DOWNLOAD_LOGIC_CATALOG_FINISH. Installed logic 1.2,
     * server 1.3 and no marker give false.
     */
    boolean checkGameAssemblies(){
        boolean ret = true;

        int installedAppVersion = AppHelper.getInstance().INSTALLED_APP_VERSION_CODE;
        int webAppVersion = AppHelper.getInstance().WEB_APP_VERSION_CODE;

        AppHelper.logD("Installed App Version:" + installedAppVersion);
        AppHelper.logD("Web Server App Version:" + webAppVersion);

        if (webAppVersion > installedAppVersion)//要更新App,不用检查Assm.
            return true;

        String installed_logic_version = AppHelper.getInstance().INSTALLED_LOGIC_VERSION_CODE;
        String web_logic_version = AppHelper.getInstance().WEB_LOGIC_VERSION_CODE;
        File localAssemDir = AppHelper.getInstance().getAssemblyDir();

        AppHelper.logD("Streaming Managed Assemblies Version:" + installed_logic_version);
        AppHelper.logD("The Web Server Assemblies Version:" + web_logic_version);

        // The versions are compared part by part as numbers: "1.10" is newer than "1.9". If the
        // server's logic is not newer, any downloaded assembly folder is deleted, so the installed
        // copy is used.
        if (AppHelper.compareVersions(web_logic_version, installed_logic_version) <= 0){
            if (localAssemDir.exists()){
                AppHelper.deleteFolderRecursive(localAssemDir);
            }
            return true;
        }

        AppHelper.logD("AssemblyDir exites :" + localAssemDir.exists());

        if (localAssemDir.exists()) {
            File filestemp = AppHelper.getInstance().getAssemblyVersionDoneFile();
            AppHelper.logD(filestemp + " exites :" + filestemp.exists());
            if (filestemp.exists()) {
                return true;
            }
        }

        String catalogUrl = AppHelper.getInstance().getHttpAssemblyCatalogUrl();
        AppHelper.httpGet(catalogUrl, new AppHelper.HttpGetResult() {

            @Override
            public void OnResult(int code, InputStream stream) {
                Message message = mHandler.obtainMessage(MSG_HANDLE_DOWNLOAD_LOGIC_CATALOG_FINISH);
                HashMap<String, Object> map = new HashMap<>();
                map.put("code",code);
                // A null stream is passed on as an empty string. That parses to an empty catalog,
                // which the handler treats as a failed download.
                map.put("catalogData", stream == null ? "" : AppHelper.inputStreamToString(stream));
                message.obj = map;
                mHandler.sendMessage(message);
            }
        });

        return false;
    }

    /**
     * Reports the end of an assembly update, where 0 or more means success. It travels in the
     * message map so that the retry in handleUpdateAssemblies can reuse it.
     */
    public interface UpdateAssembiesResult{
        void OnResult(int result);
    }

    /**
     * Hands the list to AppHelper.httpDownloadFiles and routes its three callbacks to mHandler:
     * completion with the failed pairs and result, progress through pushProgressValue, and timeout
     * as MSG_HANDLE_UPDATE_ASSEMIBLIES_TIMEOUT with an empty map.
     */
    void updateAssemblies(List<AppHelper.HttpDownloadPairs> urls, final UpdateAssembiesResult result){
        AppHelper.httpDownloadFiles(
                urls,
                new AppHelper.HttpDownloadFilesResult() {
                    @Override
                    public void OnResult(List<AppHelper.HttpDownloadPairs> failedResults) {
                        Message message = mHandler.obtainMessage(MSG_HANDLE_UPDATE_ASSEMIBLIES_FINISH);

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("failedResults", failedResults);
                        map.put("result", result);

                        message.obj = map;
                        mHandler.sendMessage(message);
                    }
                },
                new AppHelper.HttpDownloadProgress() {
                    @Override
                    public void OnProgress(float value) {

                        pushProgressValue(value, 0);
                    }
                },
                new AppHelper.DoDownloadTimeoutProcess() {
                    @Override
                    public void OnDoTimeout() {
                        Message message = mHandler.obtainMessage(MSG_HANDLE_UPDATE_ASSEMIBLIES_TIMEOUT);

                        HashMap<String, Object> map = new HashMap<>();

                        message.obj = map;
                        mHandler.sendMessage(message);
                    }
                });
    }

    /**
     * Opens MainActivity with the extra name set to MainActivity, and finishes this activity so it
     * does not stay behind the game in the back stack.
     */
    void startGameActivity(){
        AppHelper.logD("start game activity ...");
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("name", "MainActivity");
        startActivity(intent);
        finish();
    }

    /**
     * Copies src to dst in 1 KB chunks, overwriting dst. Try-with-resources closes both streams
     * even when a read or write throws, and the IOException still reaches the caller.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * On first use, switches to the main layout; it then logs the text and shows it in the
     * lblProgress view, which is looked up once and cached.
     */
    public void showLaunchingTips(String tips){
        if (!isMainView) {
            setContentView(com.tencent.tmgp.qmr1604.R.layout.main);
            isMainView = true;
        }

        AppHelper.logD(tips);

        if (lblTips == null)
            lblTips = findViewById(com.tencent.tmgp.qmr1604.R.id.lblProgress);
        lblTips.setText(tips);
    }
}
