/*
 * Tests AppMainActivity's startup: splash, reading settings, downloading the config and assembly
 * catalog from StubServer, asking before an update off Wi-Fi, downloading and checking files, then
 * starting MainActivity. Each test starts StubServer and builds a fresh activity. AppHelper is a
 * shared singleton whose version fields and assembly folder the tests read and overwrite directly.
 * Dialogs are answered through Host by button label, and progress is read from the lblProgress
 * text.
 */
package com.teltanex.rm1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tencent.tmgp.qmr1604.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same instance the activity uses, so fields set here change what checkGameAssemblies
     * compares.
     */
    private final AppHelper helper = AppHelper.getInstance();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    private static AppMainActivity launch() {
        return Robolectric.buildActivity(AppMainActivity.class).setup().get();
    }

    private static String tips(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lblProgress)).getText().toString();
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void waitForQuestion() throws InterruptedException {
        // The update question is the alert whose message gives a size in MB; other alerts don't
        // end the wait.
        Host.until(() -> Host.alert() != null && Host.message(Host.alert()).contains("MB"));
    }

    private AppHelper.HttpDownloadPairs pair(String url, String name, String md5) {
        // An inner-class instance bound to helper, with size fixed at 86, the md5 chosen per test
        // and destFile in the assembly folder.
        AppHelper.HttpDownloadPairs pair = helper.new HttpDownloadPairs();
        pair.url = url;
        pair.destFile = helper.getLocalAssemblyFile(name);
        pair.size = 86;
        pair.md5 = md5;
        return pair;
    }

    @Test
    public void updatesTheChangedAssembliesThenStartsTheGame() throws Exception {
        AppMainActivity activity = launch();
        ViewSwitcher splash = activity.findViewById(R.id.switcher);
        ImageView second = activity.findViewById(R.id.splashscreen1);
        // The splash starts on child 1 showing splash_0 and switches to child 0 after 2000 ms of
        // looper time.
        assertEquals(1, splash.getDisplayedChild());
        assertEquals(R.drawable.splash_0, shadowOf(second.getDrawable()).getCreatedFromResId());
        Host.idle(2000);
        assertEquals(0, splash.getDisplayedChild());

        waitForQuestion();
        // The default network is not Wi-Fi, so the question appears before any download.
        assertEquals("当前不是Wi-Fi网络，本次更新需要下载 0.00 MB，是否继续？", Host.message(Host.alert()));
        Host.tap(Host.alert(), "继续");
        Host.until(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), started(activity));
        assertEquals("更新完成，正在进入游戏…", tips(activity));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.my_progress)).getProgress());
        File dir = helper.getAssemblyDir();
        String[] files = dir.list();
        Arrays.sort(files);
        // After the update the folder holds both assemblies, the catalog and a done marker named
        // after the web version 1.0.1.
        assertArrayEquals(new String[]{"Game.Extra.dll", "Game.Logic.dll", "assemblies.xml", "done.1.0.1"}, files);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update/assemblies/1.0.1/Game.Logic.dll")),
                Files.readAllBytes(new File(dir, "Game.Logic.dll").toPath()));

        // Without the done marker, the missing saved catalog would bring back the question.
        new File(dir, "assemblies.xml").delete();
        // Clears the first run's alert so the null check below refers only to the second launch.
        ShadowAlertDialog.reset();
        AppMainActivity again = launch();
        Host.until(again::isFinishing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), started(again));
    }

    /** Its package is unknown to the package manager, so the installed app version can't be read. */
    public static class UnknownPackageActivity extends AppMainActivity {
        @Override
        public String getPackageName() {
            return "com.example.unknown";
        }
    }

    @Test
    public void unreadableSettingsStopWithATip() {
        // The package-name override makes the version lookup fail; after 4000 ms the tips show
        // config_read_failed and nothing is started.
        AppMainActivity activity = Robolectric.buildActivity(UnknownPackageActivity.class).setup().get();
        Host.idle(4000);
        assertEquals(app.getString(R.string.config_read_failed), tips(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    public static class NoUpgradeActivity extends AppMainActivity {
        @Override
        boolean initGameEnv() {
            // The zero is set after the parent's init has filled AppHelper, overriding the value
            // it read.
            boolean ok = super.initGameEnv();
            AppHelper.getInstance().REQUIRE_UPGRADE_LOGIC = 0;
            return ok;
        }
    }

    @Test
    public void withoutUpgradeLogicTheGameStartsAtOnce() {
        NoUpgradeActivity activity = Robolectric.buildActivity(NoUpgradeActivity.class).setup().get();
        Host.idle(4000);
        assertEquals(MainActivity.class.getName(), started(activity));
        // No update ran, so the assembly folder was never created.
        assertFalse(helper.getAssemblyDir().exists());
    }

    @Test
    public void failedConfigDownloadOffersRetryAndQuit() throws Exception {
        // With the server down the config download fails, and the alert shows the failure string
        // followed by a fixed ids suffix.
        StubServer.stop();
        AppMainActivity activity = launch();
        Host.until(() -> Host.alert() != null);
        assertEquals(app.getString(R.string.config_download_failed) + "\r\n cid:1604 aid:qmr1604", Host.message(Host.alert()));
        // Restarting before the retry lets the second attempt reach the update question; quitting
        // there finishes the activity before any download.
        StubServer.start();
        Host.tap(Host.alert(), "重试");
        waitForQuestion();
        Host.tap(Host.alert(), "退出游戏");
        assertTrue(activity.isFinishing());
        assertFalse(helper.getAssemblyDir().exists());
    }

    @Test
    public void failedCatalogDownloadOffersRetry() throws Exception {
        AppMainActivity activity = launch();
        waitForQuestion();
        File saved = helper.getLocalAssemblyFile("assemblies.xml");
        saved.getParentFile().mkdirs();
        // A saved catalog that doesn't parse makes checkGameAssemblies return false and raise the
        // catalog-failed alert.
        Files.write(saved.toPath(), "not a catalog".getBytes());
        assertFalse(activity.checkGameAssemblies());
        Host.until(() -> Host.message(Host.alert()).equals(app.getString(R.string.catalog_download_failed)));
        saved.delete();
        Host.tap(Host.alert(), "重试");
        waitForQuestion();
        // 1.0.10 is newer than 1.0.9, so its catalog (not on the server) is asked for.
        helper.INSTALLED_LOGIC_VERSION_CODE = "1.0.9";
        helper.WEB_LOGIC_VERSION_CODE = "1.0.10";
        assertFalse(activity.checkGameAssemblies());
        Host.until(() -> Host.message(Host.alert()).equals(app.getString(R.string.catalog_download_failed)));
        // Restores the served versions so the last retry gets as far as the question again.
        helper.INSTALLED_LOGIC_VERSION_CODE = "1.0.0";
        helper.WEB_LOGIC_VERSION_CODE = "1.0.1";
        Host.tap(Host.alert(), "重试");
        waitForQuestion();
    }

    @Test
    public void onWifiTheUpdateRunsWithoutAskingAndAnOlderServerVersionRemovesIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi, so the update runs without the
        // question.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppMainActivity activity = launch();
        Host.until(activity::isFinishing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(helper.getLocalAssemblyFile("Game.Extra.dll").exists());

        // A web version older than what was just installed makes checkGameAssemblies return true
        // and delete the assembly folder.
        helper.WEB_LOGIC_VERSION_CODE = "1.0.0";
        assertTrue(launch().checkGameAssemblies());
        assertFalse(helper.getAssemblyDir().exists());
    }

    @Test
    public void aFileWithAWrongMd5FailsAndIsOfferedAgain() throws Exception {
        AppMainActivity activity = launch();
        waitForQuestion();
        // The md5 "0" matches no file, so this download must fail.
        AppHelper.HttpDownloadPairs logic = pair(helper.getHttpAssemblyFileUrl("1.0.1", "Game.Logic.dll"), "Game.Logic.dll", "0");
        List<Float> progress = new ArrayList<>();
        List<AppHelper.HttpDownloadPairs> failed = new ArrayList<>();
        // The callbacks collect the failed pairs and the progress values; the last progress is 1
        // even though the only file failed, and the bad file isn't kept.
        AppHelper.httpDownloadFiles(Arrays.asList(logic), failed::addAll, progress::add, () -> { });
        Host.until(() -> !failed.isEmpty());
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        assertFalse(logic.destFile.exists());

        // One-element array so the lambda can record the result: 1 until the update reports, 0
        // once it succeeds.
        int[] result = {1};
        activity.updateAssemblies(failed, r -> result[0] = r);
        Host.until(() -> Host.message(Host.alert()).equals(app.getString(R.string.update_failed)));
        // The pair inside failed is this same object, so correcting its md5 before the retry makes
        // the retry succeed; the tips then count 1 file.
        logic.md5 = "13562432f6e074ae087f076ca64870bb";
        Host.tap(Host.alert(), "重试");
        assertEquals("正在更新 1 个文件…", tips(activity));
        Host.until(() -> result[0] == 0);
        assertTrue(logic.destFile.exists());
    }

    @Test
    public void aReadTimeoutIsReported() throws Exception {
        AppMainActivity activity = launch();
        waitForQuestion();
        // Port 0 picks a free port; the socket listens but never answers, so the download hits its
        // read timeout and the download_timeout alert appears.
        try (ServerSocket silent = new ServerSocket(0)) {
            int[] result = {1};
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/Game.Logic.dll";
            activity.updateAssemblies(new ArrayList<>(Arrays.asList(pair(url, "Game.Logic.dll", "0"))), r -> result[0] = r);
            // Searches every dialog shown, not only the latest one.
            Host.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                    d -> Host.message((android.app.AlertDialog) d).equals(app.getString(R.string.download_timeout))));
        }
    }
}
