/*
 * Exercises the SDK wrapper through MainActivity's own screen under Robolectric. Each test starts
 * StubServer and a resumed MainActivity, taps the game's buttons by label, answers SDK dialogs by
 * view-id name, and reads the outcome from the result line at the top of the screen. Looper time
 * and background threads are moved with Host.idle and Host.until, installed apps are registered
 * with Host.install, and balances come from StubServer. Login state lives in the record returned
 * by MultiSDKUtils.getYYB, which later steps parse as JSON. A few tests build a TencentSDK
 * directly with one changed property and record its callbacks in heard.
 */
package com.belvazo.msdk.api.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvazo.msdk.TencentPayActivity;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.teltanex.rm1.Host;
import com.teltanex.rm1.MainActivity;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.tmgp.qmr1604.wxapi.WXEntryActivity;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * Kept so tests can drive the lifecycle (pause, resume, newIntent) of the same game instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity game;
    /**
     * Callback trace of SDKs built by sdkWith: "onSuccess;" for each success and the code plus ";"
     * for each failure, e.g. "onSuccess;203;".
     */
    private final StringBuilder heard = new StringBuilder();

    @Before
    public void startGame() throws Exception {
        StubServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
    }

    @After
    public void unpaid() {
        // The unipay answer is set through a static call, so it is reset to UNPAID after every
        // test to keep a paid answer from carrying into the next one.
        UnipayPlugAPI.setAnswerForTest(UnipayPlugAPI.UNPAID);
    }

    /**
     * The content view's first child is the game's layout: child 0 is the result line and the
     * remaining children are buttons, read as TextViews for their labels.
     */
    private ViewGroup screen() {
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The game's result line. */
    private String result() {
        return ((TextView) screen().getChildAt(0)).getText().toString();
    }

    private void tap(String button) {
        // Starts at 1 to skip the result line; every child whose label matches is clicked, and
        // idle(0) then runs what the clicks posted.
        for (int i = 1; i < screen().getChildCount(); i++) {
            if (button.contentEquals(((TextView) screen().getChildAt(i)).getText()))
                screen().getChildAt(i).performClick();
        }
        Host.idle(0);
    }

    private void choose(String button) {
        // Fails if the latest dialog is closed; the button is found by resource entry name in the
        // game package, e.g. "login_by_qq_btn".
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(game.getResources().getIdentifier(button, "id", game.getPackageName())).performClick();
        Host.idle(0);
    }

    private void waitForResult(String start) throws InterruptedException {
        // Polls until the result line starts with the prefix, within Host.until's 20 s real-time
        // limit.
        Host.until(() -> result().startsWith(start));
    }

    private String openId() throws Exception {
        // getString throws when the stored record has no openid, so call this only after a login.
        return new JSONObject(MultiSDKUtils.getYYB(game)).getString("openid");
    }

    private void loginWithQQ() throws Exception {
        // Version 1 makes the package manager report the app as installed before the login dialog
        // opens.
        Host.install("com.tencent.mobileqq", 1);
        tap("登录");
        choose("login_by_qq_btn");
        waitForResult("login onSuccess");
    }

    private Intent payWithBalance(int balance) throws Exception {
        loginWithQQ();
        Host.install("com.tencent.unipay", 1);
        // Balances are kept per openid, so this must follow the login that produced the id.
        StubServer.setBalance(openId(), balance);
        tap("充值 6 元");
        // Waits for either outcome: a confirm alert or a started pay screen. peek leaves the
        // intent in place, and the next line takes it, returning null when only the alert
        // appeared.
        Host.until(() -> Host.alert() != null || shadowOf(game).peekNextStartedActivity() != null);
        return shadowOf(game).getNextStartedActivity();
    }

    /**
     * Login result whose tokens are derived from flag, e.g. ret(2005) carries pay_token "PAY2005",
     * so a test can tell which result was stored.
     */
    private static LoginRet ret(int flag) {
        LoginRet ret = new LoginRet();
        ret.flag = flag;
        ret.platform = WeGame.QQPLATID;
        ret.open_id = "OPEN" + flag;
        ret.access_token = "ACCESS" + flag;
        ret.pay_token = "PAY" + flag;
        return ret;
    }

    private static Intent carrying(LoginRet ret) {
        Intent intent = new Intent();
        ret.putInto(intent);
        return intent;
    }

    /**
     * Reads the SDK_INFO properties, overrides one key and builds a TencentSDK on the game; its
     * init success is already in heard when this returns, as onlyOnePlatformSetUpSkipsTheDialog
     * checks.
     */
    private TencentSDK sdkWith(String key, String value) {
        Properties info = MultiSDKUtils.readPropertites(game, MultiSDKUtils.SDK_INFO);
        info.setProperty(key, value);
        return new TencentSDK(game, new InitBean(info), new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                heard.append("onSuccess;");
            }

            @Override
            public void onFailture(int code, String msg) {
                heard.append(code).append(';');
            }
        });
    }

    @Test
    public void theGameStartsTheSdk() {
        assertEquals("init onSuccess Bundle[{}]", result());
        assertTrue(Host.log("WGPlatform").contains("Initialized qqAppId=1100000001 wxAppId=wx0000000000000001"));
        assertTrue(Host.log("BelvaZoCore").contains("接入--QQ&微信--"));
    }

    @Test
    public void logsInWithQQThroughTheChoiceDialogAndTheSdkServer() throws Exception {
        loginWithQQ();
        JSONObject record = new JSONObject(MultiSDKUtils.getYYB(game));
        // This path stores flag "0"; the login_by_wx_btn path in the next test stores "1".
        assertEquals("0", record.getString("flag"));
        assertFalse(MultiSDKUtils.getToken(game).isEmpty());
        assertTrue(result().contains("userid=" + MultiSDKUtils.getUserid(game)));
    }

    @Test
    public void weChatReturnsThroughItsEntryActivity() throws Exception {
        Host.install("com.tencent.mm", 1);
        tap("登录");
        choose("login_by_wx_btn");
        // That button launches the entry activity instead of finishing inside the game; the test
        // builds it by hand, expects it to finish at once, and then waits for the result.
        Intent wechat = shadowOf(game).getNextStartedActivity();
        assertEquals("com.tencent.tmgp.qmr1604.wxapi.WXEntryActivity", wechat.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wechat).setup().get().isFinishing());
        waitForResult("login onSuccess");
        assertEquals("1", new JSONObject(MultiSDKUtils.getYYB(game)).getString("flag"));
    }

    @Test
    public void missingAppOrClosedDialogFailsTheLogin() throws Exception {
        tap("登录");
        choose("login_by_qq_btn");
        assertEquals("login onFailture 203 未安装QQ，请先安装", result());
        tap("登录");
        // cancel() rather than a button tap, so the dialog's cancel path is what reports 205.
        ShadowDialog.getLatestDialog().cancel();
        Host.idle(0);
        assertEquals("login onFailture 205 取消登录", result());
        Host.install("com.tencent.mobileqq", 1);
        StubServer.stop();
        tap("登录");
        choose("login_by_qq_btn");
        waitForResult("login onFailture 203 网络请求失败");
    }

    @Test
    public void onlyOnePlatformSetUpSkipsTheDialog() {
        Host.install("com.tencent.mobileqq", 1);
        // An empty wxAppid leaves one platform configured, and init adds "onSuccess;" to heard.
        TencentSDK sdk = sdkWith("wxAppid", "");
        assertEquals("onSuccess;", heard.toString());
        // Clearing the recorded dialogs makes the null check below prove that this login showed
        // none.
        ShadowDialog.reset();
        sdk.login(game, sdk.initListener);
        Host.idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Host.log("WGPlatform").contains("WGLogin ePlatform_QQ"));
        // Blanking appid instead leaves only the platform whose app isn't installed, so this SDK's
        // init adds "onSuccess;" and its login adds "203;".
        sdkWith("appid", "").login(game, sdk.initListener);
        assertTrue(Host.log("BelvaZoCore").contains("只接入--微信"));
        assertTrue(heard.toString().endsWith("onSuccess;203;"));
    }

    @Test
    public void msdkFlagsMapToResultCodes() throws Exception {
        tap("登录");
        // Pairs of login flag and expected failure code: 1001 maps to 205 like a user cancel,
        // every other listed flag to 203.
        int[][] table = {{1000, 203}, {1001, 205}, {1002, 203}, {1004, 203}, {1005, 203}, {2000, 203}, {2001, 203},
                {2002, 203}, {2003, 203}, {2004, 203}, {2007, 203}, {2008, 203}, {3000, 203}};
        for (int[] row : table) {
            // newIntent delivers the login result through onNewIntent to the same activity, the
            // way the SDK returns to the game.
            controller.newIntent(carrying(ret(row[0])));
            assertTrue(row[0] + ": " + result(), result().startsWith("login onFailture " + row[1] + " "));
        }
        // 2005 does not end the login: its pay_token is expected to be saved in the record.
        controller.newIntent(carrying(ret(2005)));
        assertEquals("PAY2005", new JSONObject(MultiSDKUtils.getYYB(game)).getString("pay_token"));
        // 2006 then replaces that token and ends as failure 203; idle(0) lets the posted failure
        // reach the result line.
        controller.newIntent(carrying(ret(2006)));
        Host.idle(0);
        assertFalse(new JSONObject(MultiSDKUtils.getYYB(game)).getString("pay_token").equals("PAY2005"));
        assertTrue(result().startsWith("login onFailture 203 腾讯登录失败"));
    }

    @Test
    public void noResultFiveSecondsAfterReturningIsACancel() {
        Host.install("com.tencent.mm", 1);
        tap("登录");
        choose("login_by_wx_btn");
        // pause/resume plays the user coming back from the other app without a result.
        controller.pause().resume();
        // At 4900 ms the result line still shows init; 100 ms later, 5000 ms after resume, the
        // login is reported cancelled with 205.
        Host.idle(4900);
        assertEquals("init onSuccess Bundle[{}]", result());
        Host.idle(100);
        assertEquals("login onFailture 205 取消登录", result());
    }

    @Test
    public void payWithoutThePluginOffersTheBundledOne() throws Exception {
        loginWithQQ();
        // Storage is mounted, and no unipay package is installed, so paying fails with -1 and an
        // install intent for the bundled plugin is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap("充值 6 元");
        waitForResult("pay onFailture -1 没有安装支付插件");
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Kept in the app's own folder and handed to the installer with a read grant.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream apk = game.getContentResolver().openInputStream(install.getData());
             java.io.InputStream bundled = game.getAssets().open("TencentUnipay.apk")) {
            // The file served through the content uri must match the bundled asset byte for byte.
            assertEquals(new String(bundled.readAllBytes()), new String(apk.readAllBytes()));
        }
    }

    @Test
    public void anOlderPluginIsUpdatedFirst() throws Exception {
        loginWithQQ();
        // Replaces the version 1 that payWithBalance would install with 0, so the plugin counts as
        // older and an update is asked for instead of a payment.
        Host.install("com.tencent.unipay", 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap("充值 6 元");
        waitForResult("pay onFailture -1 更新支付插件");
    }

    @Test
    public void payWithoutLoginIsRefused() throws Exception {
        tap("充值 6 元");
        waitForResult("pay onFailture 203 请先登录");
    }

    @Test
    public void enoughBalanceIsConfirmedThenDeducted() throws Exception {
        // A balance of 100 covers the price: no pay screen starts, the alert shows 6.0, and
        // confirming leaves 40, so 6 元 costs 60 of the balance.
        assertNull(payWithBalance(100));
        assertEquals("充值金额：6.0\n", Host.message(Host.alert()));
        Host.tap(Host.alert(), "确定");
        waitForResult("pay onSuccess");
        assertEquals(40, StubServer.getBalance(openId()));
    }

    @Test
    public void cancellingThePayDialogIs205() throws Exception {
        // 60 is exactly enough, so the confirm alert appears; declining it yields 205.
        payWithBalance(60);
        Host.tap(Host.alert(), "取消");
        assertEquals("pay onFailture 205 取消充值", result());
    }

    @Test
    public void aShortBalanceChargesTheDifferenceThroughMidas() throws Exception {
        // 45 of the 60 needed falls 15 short; the alert asks for 2 and the pay screen receives
        // gcradio_tencent 20 and costGameCoins "60".
        assertNull(payWithBalance(45));
        assertEquals("您的账户余额不足，还需要充值:2元\n您是否充值?", Host.message(Host.alert()));
        Host.tap(Host.alert(), "确定");
        Intent pay = shadowOf(game).getNextStartedActivity();
        assertEquals(TencentPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(20, pay.getIntExtra("gcradio_tencent", 0));
        assertEquals("60", pay.getStringExtra("costGameCoins"));
    }

    @Test
    public void noBalanceGoesToMidasAtOnceWhichAnswersUnpaid() throws Exception {
        // With 0 no alert appears; the pay screen starts directly with gcradio_tencent 60 and
        // money 6.
        Intent pay = payWithBalance(0);
        assertEquals(60, pay.getIntExtra("gcradio_tencent", 0));
        assertEquals(6, pay.getIntExtra("money", 0));
        // Closed within its first second, the screen launches nothing.
        Robolectric.buildActivity(TencentPayActivity.class, pay).setup().pause().stop().destroy();
        // After the quick destroy, a second of looper time must pass with no pay call logged.
        Host.idle(1000);
        assertFalse(Host.log("BelvaZoCore").contains("调用QQ支付"));
        // A screen left open past its first second makes the pay call; the default UNPAID answer
        // ends in failure -1 and the screen finishes itself.
        TencentPayActivity screen = Robolectric.buildActivity(TencentPayActivity.class, pay).setup().get();
        Host.idle(1000);
        waitForResult("pay onFailture -1 支付失败:未支付");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void midasAsksForLoginWithoutASession() throws Exception {
        Intent pay = payWithBalance(0);
        // A regex on the record's JSON text empties pay_token, so the pay screen sees a session
        // without a pay token.
        MultiSDKUtils.setYYB(game, MultiSDKUtils.getYYB(game).replaceAll("\"pay_token\":\"\\w+\"", "\"pay_token\":\"\""));
        Robolectric.buildActivity(TencentPayActivity.class, pay).setup();
        waitForResult("pay onFailture -1 支付失败:用户需要登录");
    }

    @Test
    public void paidThroughMidasTheSecondStepDeducts() throws Exception {
        Intent pay = payWithBalance(0);
        // Refilled to 60 after the first step, so the second step, run once the answer is paid
        // (0), deducts all of it, leaving 0.
        StubServer.setBalance(openId(), 60);
        UnipayPlugAPI.setAnswerForTest(0);
        Robolectric.buildActivity(TencentPayActivity.class, pay).setup();
        waitForResult("pay onSuccess");
        assertEquals(0, StubServer.getBalance(openId()));
        String payToken = new JSONObject(MultiSDKUtils.getYYB(game)).getString("pay_token");
        // No BelvaZoCore log line may contain either the session token or the pay token.
        assertTrue(Host.log("BelvaZoCore").stream().noneMatch(
                line -> line.contains(MultiSDKUtils.getToken(game)) || line.contains(payToken)));
    }

    @Test
    public void anUnreadableSecondStepReplyIs203() throws Exception {
        Intent pay = payWithBalance(0);
        // Points the second step at a JSON file that is not a pay reply, so the reply can't be
        // read and the pay ends with 203.
        pay.putExtra("midasPayUrl", "http://127.0.0.1:" + StubServer.PORT + "/update/config.json");
        UnipayPlugAPI.setAnswerForTest(0);
        Robolectric.buildActivity(TencentPayActivity.class, pay).setup();
        waitForResult("pay onFailture 203 充值失败");
    }

    @Test
    public void aRefusedSecondStepIsRetriedFiveTimesThen203() throws Exception {
        // The balance stays 0, so StubServer refuses the second step; the retry line must appear
        // exactly 5 times before the 203 failure.
        Intent pay = payWithBalance(0);
        UnipayPlugAPI.setAnswerForTest(0);
        Robolectric.buildActivity(TencentPayActivity.class, pay).setup();
        waitForResult("pay onFailture 203 充值失败：余额不足");
        assertEquals(5, Host.log("BelvaZoCore").stream().filter("二次充值失败,再次调用二次充值接口"::equals).count());
    }

    @Test
    public void withoutAMidasCallbackTheSecondStepRunsAfterReturning() throws Exception {
        Intent pay = payWithBalance(0);
        StubServer.setBalance(openId(), 60);
        // A null answer means the plugin never calls back, so the second step is triggered by the
        // screen coming back to the front.
        UnipayPlugAPI.setAnswerForTest(null);
        ActivityController<TencentPayActivity> screen = Robolectric.buildActivity(TencentPayActivity.class, pay).setup();
        Host.idle(1000);
        screen.pause().resume();
        Host.idle(1000);
        // Each resume restarts a 2000 ms wait: after this second resume, 1900 ms still leaves the
        // tips view hidden and 100 ms more shows it.
        screen.pause().resume();
        Host.idle(1900);
        View tips = ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(View.GONE, tips.getVisibility());
        Host.idle(100);
        assertEquals(View.VISIBLE, tips.getVisibility());
        waitForResult("pay onSuccess");
        Host.idle(1000);
        // A further return after success must not submit again; exactly one submission URL line is
        // logged.
        screen.pause().resume();
        Host.idle(3000);
        assertEquals("pay onSuccess Bundle[{}]", result());
        assertEquals(1, Host.log("BelvaZoCore").stream().filter(line -> line.startsWith("二次提交URL")).count());
        // Tapping the tips view closes the pay screen.
        tips.performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void logoutConfirmsWhenUcDebugIsOne() {
        // Default settings ask before logging out; with ucDebug "0" the built SDK logs out with no
        // alert to answer, adding its init and logout successes to heard.
        tap("退出");
        assertEquals("您确定退出游戏吗？", Host.message(Host.alert()));
        Host.tap(Host.alert(), "确定");
        assertEquals("logout onSuccess Bundle[{}]", result());
        TencentSDK sdk = sdkWith("ucDebug", "0");
        sdk.logout(game, sdk.initListener);
        assertEquals("onSuccess;onSuccess;", heard.toString());
    }

    @Test
    public void changeAccountLogsInAgain() throws Exception {
        loginWithQQ();
        // Switching accounts reopens the same choice dialog and reports under changeAccount.
        tap("切换账号");
        choose("login_by_qq_btn");
        waitForResult("changeAccount onSuccess");
    }

    @Test
    public void theSdkKeepsTheRoleInfo() throws Exception {
        tap("提交角色");
        // Reads MainActivity's private sdk field by reflection to check the role data the 提交角色
        // button submitted.
        java.lang.reflect.Field sdk = MainActivity.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        assertEquals("r1", ((Platform) sdk.get(game)).userMap.get("roleId"));
    }

    @Test
    public void theLifecycleReachesMsdkAndMta() {
        controller.pause().resume();
        // -1 is Activity.RESULT_OK; both values must appear unchanged in the forwarded log line.
        shadowOf(game).callOnActivityResult(7, -1, new Intent());
        assertTrue(Host.log("WGPlatform").containsAll(java.util.Arrays.asList("onPause", "onResume", "onActivityResult 7 -1")));
        assertTrue(Host.log("StatService").containsAll(java.util.Arrays.asList("onPause", "onResume")));
        // An intent without a login result still reaches the SDK, which logs a line for it.
        controller.newIntent(new Intent());
        assertTrue(Host.log("BelvaZoCore").contains("登录平台不是游戏大厅"));
    }
}
