/*
 * Adapts Tencent MSDK login, payment and lifecycle calls to the Platform base class. initPlatform
 * configures WGPlatform from InitBean and registers MsdkCallback. login then starts QQ, starts
 * Weixin or shows a chooser dialog. The SDK answers through OnLoginNotify, which leads to
 * letUserLogin: it verifies the token with the server in doLoginTo37 and stores a token JSON
 * through MultiSDKUtils.setYYB. Payment reads that stored JSON, and payPlatform parses the
 * server's order data to either confirm a direct charge through paySecond or open
 * TencentPayActivity for a top-up. The listeners, ids and login type live in static fields, so
 * every instance shares them.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.TencentPayActivity;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.http.RequestParams;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class TencentSDK extends Platform{
	/**
	 * Set in initPlatform to true only when init.getIsTencentPayTest() returns 1.
	 */
	public static boolean isPayTest = true;//默认是测试环境
	/**
	 * Holds the QQ app id from InitBean. intentToPayActivity passes it as "appid" and paySecond
	 * sends it as "app_id".
	 */
	public static String offerId = "";
	public static Context mcontext;
	public static boolean isQQInstallFisrtCheck = false;

	/**
	 * Login type sent as "flag" to the server and written into the stored token JSON. "0" is set
	 * for QQ logins and "1" for Weixin logins.
	 */
	public static String tencentType = "1";

	/**
	 * The two flags are set once in initPlatform from which app ids are configured. loginPlatform
	 * reads them to skip the chooser dialog.
	 */
	private static boolean isOnlyQQ = false;
	private static boolean isOnlyWeiXin = false;

	/**
	 * Guards the delayed check in checkHandler. A login start clears it and OnLoginNotify sets it,
	 * so a login that returns to the app without any SDK callback is reported as cancelled.
	 */
	private boolean hasLoginCallback = false;
	private boolean hasWXLogin = false; //判断用户是否选择了微信登录
	private boolean hasQQLogin = false; //判断用户是否选择了QQ登录

	private AlertDialog.Builder payBuilder = null;
	private StringBuilder payContent = null;
	private float dmoney_tencent =0;
	private int balance;
	private String midasPayUrl;
	private String moid_tencent;
	private String verifyToken;
	private float dmoney_paysencon = 0;
	private int gcradio_tencent = 0;
	private int gcradio;
	private boolean isBalanceEnough;
	private int costGameCoins;
	private int save_amt;
	private String dpt_tencent;
	private String productName;
	private String zoneid;
	private LoginRet tencentRet;
	private Dialog loginDialog;
	/**
	 * Static, so a later pay call replaces the listener that the dialogs and paySecond report to.
	 */
	public static SQResultListener tencent_payListener;
	/**
	 * Static and assigned through this.loginListener in login. While it is still null,
	 * OnLoginNotify treats a successful callback as an external login and defers it to the next
	 * loginPlatform.
	 */
	public static SQResultListener loginListener;
	// No initializers: initPlatform sets these from within super(), before field initializers run.
	private boolean isWegameInitSuccess;
	private boolean isLoginFromQQHall;
	boolean isLoginCancle = true;

	/**
	 * super runs initPlatform before this body, so mcontext is still unset during initPlatform's
	 * StatService call.
	 */
	public TencentSDK(Context context, InitBean init, SQResultListener initListener){
		super(context,init,initListener);
		mcontext = context;
	}
	@Override
	protected void initPlatform() {
		BelvaZoCore.sendLog("腾讯初始化");
		offerId = init.getAppid();
		isPayTest = init.getIsTencentPayTest()==1;
		BelvaZoCore.sendLog("qqAppId:" + init.getAppid()
				+ " wxAppId:" + init.getWxAppid());
		MsdkBaseInfo baseInfo = new MsdkBaseInfo();
		baseInfo.qqAppId = init.getAppid();
		baseInfo.qqAppKey = init.getAppkey();
		baseInfo.offerId = init.getAppid();
		baseInfo.wxAppId = init.getWxAppid();

		if(init.getMerchantId() != null && !"".equals(init.getMerchantId())){
			baseInfo.msdkKey = init.getMerchantId();
		}else{
			BelvaZoCore.sendLog("MSDK KEY参数为空，请检查配置文件");
			Tencent37Util.showToastView(context, "MSDK KEY参数为空，请检查配置文件");
		}

		// Because && binds tighter than ||, this branch runs when qqAppId is null, or when it is
		// empty and wxAppId is non-null. If both ids are non-empty, control falls through to the
		// final else and both platforms are offered.
		if (baseInfo.qqAppId == null || "".equals(baseInfo.qqAppId) && baseInfo.wxAppId != null) {
			// 只接入微信
			isOnlyQQ = false;
			isOnlyWeiXin = true;
			BelvaZoCore.sendLog("只接入--微信");
		} else if (baseInfo.wxAppId == null || "".equals(baseInfo.wxAppId) && baseInfo.qqAppId != null) {
			// 只接入QQ
			isOnlyQQ = true;
			isOnlyWeiXin = false;
			BelvaZoCore.sendLog("只接入--QQ");
		} else {
			// 接入QQ 和微信
			isOnlyQQ = false;
			isOnlyWeiXin = false;
			BelvaZoCore.sendLog("接入--QQ&微信--");
		}

		// The context is cast to Activity here and in every later WGPlatform call, so the SDK must
		// be created with an Activity.
		WGPlatform.Initialized((Activity)context, baseInfo);
		WGPlatform.WGSetPermission(16777215);
		WGPlatform.WGSetObserver(new MsdkCallback());

		// Both branches call handleCallback with the launch intent; only the log line differs.
		if(WGPlatform.wakeUpFromHall(((Activity)context).getIntent())) {
			BelvaZoCore.sendLog("Wakeup Plantform is Hall");
			WGPlatform.handleCallback(((Activity)context).getIntent());
		}else{
			BelvaZoCore.sendLog("Wakeup Plantform is not Hall");
			WGPlatform.handleCallback(((Activity)context).getIntent());
		}

		Bundle tencentData = ((Activity)context).getIntent().getExtras();
		if (tencentData != null) {
			BelvaZoCore.sendLog("打印Intent："+((Activity)context).getIntent().getExtras().toString());
		}else{
			BelvaZoCore.sendLog("打印Intent：null");
		}

		// Init success is reported before the flag below is set. A listener that calls back into
		// onResume synchronously would therefore see isWegameInitSuccess still false.
		if(initListener!=null){
			initListener.onSuccess(new Bundle());
		}else{
			System.err.println("SQ initListener is NULL!");
		}

		isWegameInitSuccess = true;
		if(isWegameInitSuccess){
			BelvaZoCore.sendLog("初始化中判断，初始化成功");
		}

		BelvaZoCore.sendLog("初始化完成");

		StatService.trackCustomKVEvent(mcontext, "onCreate", null);
	}

	@Override
	public void login(Context context, SQResultListener loginListener)
	{
		this.loginListener = loginListener;
		super.login(context, loginListener);
	}

	@Override
	protected void loginPlatform(SQResultListener loginListener) {
		StatService.trackCustomKVEvent(mcontext, "login", null);
		isWegameInitSuccess = true;
		if(isWegameInitSuccess){
			BelvaZoCore.sendLog("登录中判断，初始化成功");
		}

		// A successful login delivered before any login call left tencentRet and this flag. That
		// login is consumed once here, without showing the dialog or starting a new login.
		if (isLoginFromQQHall) {
			isLoginFromQQHall = false;
			letUserLogin(tencentRet);
		}else {
			isInProgress = false;
			BelvaZoCore.sendLog("loginPlatform isOnlyQQ:" + isOnlyQQ + " isOnlyWeiXin:" + isOnlyWeiXin);
			if (isOnlyQQ) {
				//只有一个QQ登录
				QQLogin();
			} else if (isOnlyWeiXin) {
				//只有一个微信登录
				WeiXinLogin();
			}else{
				//显示选择登录的dialog
				showLoginDialog();
			}
		}
	}

	/**
	 * QQ登录
	 */
	private void QQLogin(){
		BelvaZoCore.sendLog( "使用QQ登录");
		tencentType = "0";
		if (!WGPlatform.WGIsPlatformInstalled(EPlatform.ePlatform_QQ)) {
			isInProgress = false;
			BelvaZoCore.sendLog( "用户未安装QQ");
			Toast.makeText(context, "未安装QQ，请先安装", Toast.LENGTH_SHORT).show();
			loginListener.onFailture(203, "未安装QQ，请先安装");
			if(loginDialog!=null)
				loginDialog.dismiss();
		} else {
			// Posting defers the logout and login to the next turn of the current thread's looper.
			// WGLogout runs first so that an earlier session does not satisfy the new login.
			// hasLoginCallback is cleared so that onResume can detect a login that never answers.
			new Handler(Looper.myLooper()).post(new Runnable() {

				@Override
				public void run() {
					BelvaZoCore.sendLog( "已安装QQ，启动QQ登录");
					hasQQLogin = true;
					hasLoginCallback = false;
					WGPlatform.WGLogout();
					WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
				}
			});
		}
	}

	/**
	 * 微信登录
	 */
	private void WeiXinLogin(){
		BelvaZoCore.sendLog( "使用微信登录");
		tencentType = "1";
		// When the app is missing, the failure is reported at once and the chooser is closed. A
		// button click has already cleared isLoginCancle, so its dismiss listener does not report
		// a second failure.
		if (!WGPlatform.WGIsPlatformInstalled(EPlatform.ePlatform_Weixin)) {
			isInProgress = false;
			BelvaZoCore.sendLog( "用户未安装微信");
			Toast.makeText(context, "未安装微信，请先安装", Toast.LENGTH_SHORT).show();
			loginListener.onFailture(203, "未安装微信，请先安装");
			if(loginDialog!=null)
				loginDialog.dismiss();
		} else {
			new Handler(Looper.myLooper()).post(new Runnable() {
				@Override
				public void run() {
					BelvaZoCore.sendLog( "已安装微信，启动微信登录");
					hasWXLogin = true;
					hasLoginCallback = false;
					WGPlatform.WGLogout();
					WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
				}
			});
		}
	}

	private void showLoginDialog(){

		// Reset on every show. Only a dismiss without a button click (back key) leaves it true, so
		// only that dismiss is reported as 205 cancel.
		isLoginCancle = true;

		// The dialog and its listeners are built once and reused. The listeners read the static
		// loginListener when they fire, so a reused dialog reports to the latest listener.
		if(loginDialog == null){

			BelvaZoCore.sendLog("loginDialog为空，初始化");
			// Resources are looked up by name in the host package. A missing layout or view id
			// makes the inflate or setOnClickListener below fail.
			int styleID = MultiSDKUtils.getIdByName("ContentOverlay", "style", context.getPackageName(),context);
			int fatherID = MultiSDKUtils.getIdByName("layout_tencent_login", "layout", context.getPackageName(),context);
			int wxloginID = MultiSDKUtils.getIdByName("login_by_wx_btn",  "id", context.getPackageName(),context);
			int qqloginID = MultiSDKUtils.getIdByName("login_by_qq_btn",  "id", context.getPackageName(),context);

			BelvaZoCore.sendLog("styleID："+styleID +" fatherID:"+fatherID+ " wxloginID:"+wxloginID+" qqloginID:"+qqloginID);


			loginDialog = new Dialog(context,  styleID);

			loginDialog.setOnDismissListener(new Dialog.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isInProgress = false;
					if (loginListener != null && isLoginCancle)
					{
						loginListener.onFailture(205, "取消登录");
					}
				}
			});

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View father = inflater.inflate(fatherID, null);

			ImageView wx_login = father.findViewById(wxloginID);
			ImageView qq_login = father.findViewById(qqloginID);

			wx_login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideLoginDialog();
					WeiXinLogin();

				}
			});

			qq_login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideLoginDialog();
					QQLogin();
				}
			});
			loginDialog.setContentView(father);
			loginDialog.setCancelable(true);
			// Back cancels the dialog, which counts as cancelling the login. Touches outside it
			// are ignored.
			loginDialog.setCanceledOnTouchOutside(false);
			loginDialog.show();
		}else{
			// 如果之前隐藏过，是不需要在重新创建的
			if(!loginDialog.isShowing()){
				loginDialog.show();
			}
		}
	}

	private void hideLoginDialog(){
		// Cleared before dismissing, so the dismiss listener does not report a cancel for a button
		// choice.
		isLoginCancle = false;
		if(loginDialog!=null){
			if(loginDialog.isShowing()){
				loginDialog.dismiss();
			}
		}
	}

	/**
	 * Called from OnLoginNotify or from loginPlatform for a deferred external login. Both QQ and
	 * Weixin results are verified with the server and then stored as the token JSON. For any other
	 * platform value nothing is sent and no listener is called.
	 */
	public void letUserLogin(final LoginRet ret) {
		BelvaZoCore.sendLog( "腾讯登录成功letUserLogin，" + ret.toString());
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// 以下代码为记录物理平台的登录用户信息
				WGPlatform.WGGetLoginRecord(ret);
				if (ret.platform == WeGame.QQPLATID || ret.platform == WeGame.QQHALL) { // 如果是手Q登录后的返回结果
					doLoginTo37(ret);
					String data = getLoginGson(ret);
					//保存登录时的YYB
					MultiSDKUtils.setYYB(context, data);
					BelvaZoCore.sendLog( "腾讯QQ成功后的参数已保存");
				} else if (ret.platform == WeGame.WXPLATID) {// 如果是微信登录后的返回结果
					doLoginTo37(ret);
					// 至此微信登录的结果可以正常使用了
					String data = getLoginGson(ret);
					MultiSDKUtils.setYYB(context, data);
					BelvaZoCore.sendLog( "腾讯微信成功后的参数已保存");
				}
			}
		});
	}

	/**
	 * 请求验证token,进入游戏
	 * @param ret
	 */
	private void doLoginTo37(LoginRet ret){
		// The server gets {"puid": open_id, "flag": tencentType} plus the access token. On success
		// the reply goes to loginSuccessCallBack with the inherited listener; on error that
		// listener gets 203.
		MRequestManager requestManager  = new MRequestManager(context);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("puid", ret.open_id);
		map.put("flag", tencentType);
		String ptoken = ret.getAccessToken();
		String pdata = Platform.mapToJson(map);
		StatService.trackCustomKVEvent(mcontext, "loginSuccess", null);
		requestManager.verifyTokenRequst(pdata, ptoken, new MRequestCallBack(){

			@Override
			public void onRequestSuccess(String content) {
				StatService.trackCustomKVEvent(mcontext, "loginServerSuccess", null);
				isInProgress = false;
				loginSuccessCallBack(content, TencentSDK.listener);
			}

			@Override
			public void onRequestError(String errorMsg) {
				StatService.trackCustomKVEvent(mcontext, "loginServerFail", null);
				isInProgress = false;
				TencentSDK.listener.onFailture(203, errorMsg);
			}

		},false);
	}

	/**
	 * After the SDK refreshes a token (flag 2005), the stored token JSON is rewritten so later
	 * payments send the new tokens.
	 */
	private void RecordUserRetAfterRefresh(LoginRet ret){
		WGPlatform.WGGetLoginRecord(ret);
		String data = getLoginGson(ret);
		MultiSDKUtils.setYYB(context, data);
		BelvaZoCore.sendLog( "刷新access_token成功后的参数已保存");
	}

	/**
	 * Builds the JSON by string concatenation without escaping. With flag "0" it yields
	 * {"ret":0,"pay_token":"…","access_token":"…","pf":"…","pfkey":"…","openid":"…","flag":"0"}.
	 * paySecond sends the stored copy as yyb_param.
	 */
	public String getLoginGson(LoginRet ret) {
		String s = "\"pay_token\":" + "\"" + ret.getTokenByType(2) + "\",";
		String s1 = "\"access_token\":" + "\"" + ret.getAccessToken() + "\",";
		String s2 = "\"pf\":" + "\"" + ret.pf + "\",";
		String s3 = "\"pfkey\":" + "\"" + ret.pf_key + "\",";
		String s4 = "\"openid\":" + "\"" + ret.open_id
				+ "\",";
		String s5 = "\"flag\":" + "\"" + tencentType + "\"";
		return "{\"ret\":0," + s + s1 + s2 + s3 + s4 + s5 + "}";
	}

	@Override
	public void pay(Context context, String doid, String dpt, String dcn,
					String dsid, String dsname, String dext, String drid, String drname,
					int drlevel, float dmoney, int dradio, SQResultListener payListener) {
		this.tencent_payListener = payListener;
		// pdata is loaded from MultiSDKUtils.getYYB before super.pay runs; the login paths store
		// getLoginGson output through setYYB.
		pdata = MultiSDKUtils.getYYB(TencentSDK.context);
		// The regex masks every value whose key ends in _token. For example "pay_token":"abc" is
		// logged as "pay_token":"***", while openid and pf stay readable.
		BelvaZoCore.sendLog("调用 pay 方法之前获取pdata:"+pdata.replaceAll("_token\":\"[^\"]*", "_token\":\"***"));

		super.pay(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname, drlevel, dmoney, dradio, payListener);

		if (dmoney != 0.0f) {
			StatService.trackCustomKVEvent(mcontext, "pay", null);
		}
	}

	@Override
	protected void payPlatform(Context context, String doid, String dpt,
							   String dcn, String dsid, String dsname, String dext,
							   String drid, String drname, int drlevel, float dmoney,
							   int dradio, String moid, String data, SQResultListener payListener) {

		BelvaZoCore.sendLog( "调用腾讯支付");
		StatService.trackCustomKVEvent(mcontext, "paySuccess", null);

		//首先检测是否安装支付插件
		if(!Tencent37Util.checkPayPlugin(context,tencent_payListener)){
			//没有支付插件，直接返回
			isInProgress = false;
		}else{
			//已有支付插件，继续执行
			try {
				dmoney_tencent = dmoney;
				moid_tencent = moid;
				dpt_tencent = dpt;
				// data is the server's order JSON. A missing key or a non-number throws into the
				// catch below, which only prints the trace, so the listener is not called and
				// isInProgress is not cleared.
				JSONObject obj = new JSONObject(data);
				balance = obj.getInt("balance"); // 用户余额
				gcradio = obj.getInt("gcradio"); // 游戏币钻石比例
				save_amt = obj.getInt("save_amt"); // 累计充值总额
				costGameCoins = obj.getInt("costGameCoins"); // 扣除的游戏币数量
				productName = obj.getString("productName"); // 商品名称
				zoneid = obj.getString("zoneid");
				verifyToken = obj.getString("verifyToken");
				midasPayUrl = obj.getString("midasPayUrl");
				isBalanceEnough = costGameCoins <= balance;

				if (TextUtils.isEmpty(productName)){
					productName = "元宝";
				}
				payContent = new StringBuilder();

				// There are three cases. If the balance covers the cost, the charge is confirmed
				// and sent through paySecond. If a positive balance falls short, a top-up is
				// offered. If the balance is zero or less, the top-up screen opens for the full
				// costGameCoins.
				if (!isBalanceEnough) {
					if (balance > 0) {
						BelvaZoCore.sendLog("有余额但是当前金额不够支付，调用米大师");
						StatService.trackCustomKVEvent(mcontext, "payByMidas", null);
						// The shortfall is divided by gcradio with integer ceiling division. For
						// costGameCoins 250, balance 100 and gcradio 100 this gives
						// (250-100+99)/100 = 2. A gcradio of 0 throws here and lands in the catch.
						payContent.append("您的账户余额不足，还需要充值:"
								+ (costGameCoins - balance + gcradio - 1) / gcradio + "元\n");
						payContent.append("您是否充值?");
						// This holds the same whole number as the message, rounded up so the top-up
						// covers the shortfall, stored as a float.
						dmoney_paysencon = (costGameCoins - balance + gcradio - 1) / gcradio;
						payDialogShow(true, payContent);
					} else {
						intentToPayActivity(costGameCoins);
					}
				} else {
					BelvaZoCore.sendLog("余额足够，直接支付");
					// The builder was just created, so clearing it changes nothing; the message
					// shows dmoney as a float, such as "充值金额：6.0".
					payContent.setLength(0);
					payContent.append("充值金额：" + dmoney + "\n");
					payDialogShow(false, payContent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The parameter shadows the gcradio_tencent field and is sent as that extra. It is
	 * costGameCoins for a zero balance, or the rounded top-up times gcradio from the confirm
	 * dialog. The money extra truncates dmoney_tencent to int, so 6.9 becomes 6.
	 */
	private void intentToPayActivity(int gcradio_tencent) {
		BelvaZoCore.sendLog( "余额不足，调用米大师");
		Intent intent = new Intent(context, TencentPayActivity.class);
		intent.putExtra("appid", offerId);
		intent.putExtra("zoneid", zoneid);
		intent.putExtra("money", (int) dmoney_tencent);
		intent.putExtra("verifyToken", verifyToken);
		intent.putExtra("midasPayUrl", midasPayUrl);
		intent.putExtra("change_id", moid_tencent);
		intent.putExtra("gcradio_tencent", gcradio_tencent);
		intent.putExtra("costGameCoins", "" + costGameCoins);
		intent.putExtra("productName", dpt_tencent);
		context.startActivity(intent);
	}

	/**
	 * payTypeShow true means a top-up: confirming converts the rounded amount back to coins. The
	 * cast binds before the multiply, so with dmoney_paysencon 2.0 and gcradio 100 it sends 200.
	 * false means the balance is enough: confirming submits the charge with the fields that
	 * payPlatform stored.
	 */
	private void payDialogShow(final boolean payTypeShow, final StringBuilder payContent) {
		payBuilder = new AlertDialog.Builder(context);
		payBuilder.setTitle("支付提示");
		payBuilder.setMessage(payContent.toString());
		payBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (payTypeShow) {
						gcradio_tencent = (int) dmoney_paysencon * gcradio;
						BelvaZoCore.sendLog( "余额不足,调用腾讯充值,充值金额为:"
										+ dmoney_paysencon + "   \n腾讯充值币:"
										+ gcradio_tencent);
						intentToPayActivity(gcradio_tencent);
					} else {
						BelvaZoCore.sendLog( "余额足,二次确认充值");
						paySecond(
								midasPayUrl, 					//  midasPayUrl
                                moid_tencent, 					//change_id
								(int) dmoney_tencent, 		//money
                                costGameCoins,							//costGameCoins
                                verifyToken, 					//verifyToken
                                tencent_payListener
						);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		payBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tencent_payListener.onFailture(205, "取消充值");
					}
				});
		// Not cancelable, so the user must press a button. Cancel reports 205 but leaves
		// isInProgress unchanged.
		payBuilder.setCancelable(false);
		final Dialog payDialog = payBuilder.create();
		payDialog.show();
	}

	// 二次提交
	public void paySecond(final String midasPayUrl, final String change_id,
						  final int money, final int costGameCoins, final String verifyToken,
						  final SQResultListener payListener ) {
		// The request also carries the login token from MultiSDKUtils.getToken and the stored
		// token JSON as yyb_param. It is posted to the midasPayUrl taken from the order data.
		RequestParams params = new RequestParams();
		params.put("app_id", offerId);
		params.put("token", MultiSDKUtils.getToken(context));
		params.put("change_id", change_id);
		params.put("money", money+"");
		params.put("costGameCoins", costGameCoins+"");
		params.put("verifyToken", verifyToken);
		params.put("yyb_param", MultiSDKUtils.getYYB(context));
		BelvaZoCore.sendLog( "二次提交参数 change_id:" + change_id);
		BelvaZoCore.sendLog("二次提交URL:"+midasPayUrl);
		TencentRequest requestManager = new TencentRequest(context);
		requestManager.paySecondRequest(midasPayUrl, params, new MRequestCallBack(){

			@Override
			public void onRequestSuccess(String content) {
				try {
					JSONObject jsonObj = new JSONObject(content);
					// Only state 1 counts as success. A reply without state throws into the catch,
					// which reports 203.
					if (jsonObj.getInt("state") == 1) {
						BelvaZoCore.sendLog( "二次充值成功");
						payListener.onSuccess(new Bundle());
					}else{
						BelvaZoCore.sendLog( "二次充值失败");
						// getString throws when "msg" is absent, so such a failure still reaches
						// the catch and is reported as 203 with the exception text.
						payListener.onFailture(203, "充值失败："+jsonObj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					payListener.onFailture(203, "充值失败："+e.getMessage());
				}
			}

			@Override
			public void onRequestError(String errorMsg) {
				payListener.onFailture(203, errorMsg);
			}
		},false);

	}

	@Override
	public void logout(final Context context,final SQResultListener listener) {
		BelvaZoCore.sendLog( "腾讯退出");
		// The properties file named "37wan_info" decides the path. Only when it cannot be read and
		// ucDebug is 1 does the user confirm the exit first; otherwise the SDK is destroyed and
		// success is reported at once.
		Properties sdkInfo = MultiSDKUtils.readPropertites(context, "37wan_info");
		if(sdkInfo==null){
			//老版本SDK退出确认退出框
			if(init.getUcDebug() ==1){
				BelvaZoCore.sendLog("ucdebug=1");
				((Activity)context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(context).setMessage("您确定退出游戏吗？")
								.setCancelable(false)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										WGPlatform.onDestory((Activity)context);
										listener.onSuccess(new Bundle());
									}
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancelling only closes the dialog, so the logout
										// listener gets no callback on this path.
										dialog.cancel();
									}
								}).show();
					}
				});
			}else{
				BelvaZoCore.sendLog("ucdebug=0");
				//老版本SDK直接退出
				WGPlatform.onDestory((Activity)context);
				listener.onSuccess(new Bundle());
			}
		}else{
			//新版本SDK直接退出
			BelvaZoCore.sendLog("新版本SDK直接退出");
			WGPlatform.onDestory((Activity)context);
			listener.onSuccess(new Bundle());
		}
	}

	/**
	 * The SDK observer registered in initPlatform. Only OnLoginNotify and OnCrashExtMessageNotify
	 * carry logic.
	 */
	class MsdkCallback implements WGPlatformObserver {
		@Override
		public void OnLoginNotify(LoginRet ret) {
			BelvaZoCore.sendLog( "-----收到腾讯登录回调处理回调,-->\nret:+" + ret.toLogStr());
			hasLoginCallback = true;
			tencentRet = ret;
			// With no login in progress, a flag 0 result is kept and its type recorded, and the
			// next loginPlatform completes it. Other flags are only logged.
			if (loginListener == null) {
				switch (ret.flag) {
					case 0:
						BelvaZoCore.sendLog( "腾讯SDK从外部登录成功");
						WGPlatform.WGGetLoginRecord(ret);
						isLoginFromQQHall = true;

						//平台
						if (ret.platform == WeGame.QQPLATID || ret.platform == WeGame.QQHALL) { // 如果是手Q登录后的返回结果
							tencentType = "0";
						} else if (ret.platform == WeGame.WXPLATID) {// 如果是微信登录后的返回结果
							tencentType = "1";
						}
						break;
					default:
						BelvaZoCore.sendLog( "腾讯SDK从外部登录失败");
						break;
				}
			} else {

				switch (ret.flag) {
					case 0:
						BelvaZoCore.sendLog( "腾讯登录成功");
						WGPlatform.WGGetLoginRecord(ret);
						letUserLogin(ret);
						break;

					// Each failure code clears isInProgress and reports 203, except 1001, which
					// reports 205. Codes 2005 and 2006 report nothing: 2005 re-stores the
					// refreshed tokens and 2006 asks for another refresh.
					case 1000:
						isInProgress = false;
						loginListener.onFailture(203, "用户没有授权QQ");
						BelvaZoCore.sendLog("用户没有授权");
						break;

					case 1002:
						isInProgress = false;
						loginListener.onFailture(203, "用户登录QQ失败");
						BelvaZoCore.sendLog("用户登录QQ失败");
						break;

					case 1001:
						isInProgress = false;
						loginListener.onFailture(205, "用户取消授权QQ");
						BelvaZoCore.sendLog("用户取消授权QQ");
						break;

					case 1004:
						isInProgress = false;
						loginListener.onFailture(203, "用户未安装QQ");
						BelvaZoCore.sendLog( "用户未安装QQ");
						break;

					case 1005:
						isInProgress = false;
						loginListener.onFailture(203, "用户安装QQ版本太低，请安装最新版本");
						BelvaZoCore.sendLog( "用户安装QQ版本太低，请安装最新版本");
						break;

					case 2000:
						isInProgress = false;
						loginListener.onFailture(203, "微信登录失败,用户没有安装微信");
						BelvaZoCore.sendLog( "微信登录失败,用户没有安装微信");
						break;

					case 2001:
						isInProgress = false;
						loginListener.onFailture(203, "微信登录失败,不支持的登录方式");
						BelvaZoCore.sendLog( "微信登录失败,不支持的登录方式");
						break;

					case 2002:
						isInProgress = false;
						loginListener.onFailture(203, "微信登录失败,用户取消登录");
						BelvaZoCore.sendLog( "微信登录失败,用户取消登录");
						break;

					case 2003:
						isInProgress = false;
						loginListener.onFailture(203, "用户取消微信授权");
						BelvaZoCore.sendLog( "用户取消微信授权");
						break;

					case 2004:
						isInProgress = false;
						loginListener.onFailture(203, "微信登录失败");
						BelvaZoCore.sendLog( "微信登录失败");
						break;

					case 2005:
						//刷新access_token成功，需要记录刷新之后的结果
						RecordUserRetAfterRefresh(ret);
						BelvaZoCore.sendLog( "刷新支付token成功");
						break;

					case 2006:
						BelvaZoCore.sendLog( "刷新支付token失败，重新调用刷新接口");
						WGPlatform.WGRefreshWXToken();
						break;

					case 2007:
						WGPlatform.WGRefreshWXToken();
						isInProgress = false;
						loginListener.onFailture(203, "用户授权过期");
						BelvaZoCore.sendLog( "用户授权过期");
						break;

					case 2008:
						isInProgress = false;
						loginListener.onFailture(203, "用户授权过期，需要重新授权");
						BelvaZoCore.sendLog( "用户授权过期，需要重新授权");
						break;

					default:
						isInProgress = false;
						loginListener.onFailture(203, "腾讯登录失败");
						BelvaZoCore.sendLog( "腾讯登录失败");
						break;
				}
			}
		}

		@Override
		public void OnWakeupNotify(WakeupRet ret) {
		}

		@Override
		public void OnRelationNotify(RelationRet ret) {
			// 拉取好友关系后的通知
		}

		@Override
		public String OnCrashExtMessageNotify() {
			// The parts are appended without separators. uid 42 and uname abc give "-------sq data
			// start------uid=42uname=abc-------sq data end--------".
			StringBuilder buglyExtra = new StringBuilder();
			String uid = MultiSDKUtils.getUserid(context);
			String uname = MultiSDKUtils.getUsername(context);
			buglyExtra.append("-------sq data start------")
					.append("uid="+uid)
					.append("uname="+uname)
					.append("-------sq data end--------");
			return buglyExtra.toString();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(isWegameInitSuccess){
			StatService.onResume(mcontext);
			WGPlatform.onResume();
		}

		// When the user comes back while a login was started but has had no callback, a check is
		// scheduled 5 seconds later. Each such resume queues another message, but the first one
		// that fires resets the login flag, so later ones do nothing.
		if (!hasLoginCallback && (hasWXLogin || hasQQLogin)) {
			checkHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(isWegameInitSuccess){
			StatService.onPause(mcontext);
			WGPlatform.onPause();
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object. That
	 * thread needs a looper, as the main thread has.
	 */
	private Handler checkHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BelvaZoCore.sendLog( "开始延迟检测是否有回调处理hasLoginCallback="+hasLoginCallback);
			// Weixin is checked first. If both flags are set, this message resets only hasWXLogin,
			// so a later message can still report the QQ attempt.
			if ((TencentSDK.this.hasWXLogin) && (!TencentSDK.this.hasLoginCallback))
			{
				BelvaZoCore.sendLog(  "通过微信登录，并且没有回调");
				TencentSDK.this.hasWXLogin = false;
				isInProgress = false;
				loginListener.onFailture(205, "取消登录");
				BelvaZoCore.sendLog("用户取消登录微信");
			}
			else if ((TencentSDK.this.hasQQLogin) && (!hasLoginCallback))
			{
				BelvaZoCore.sendLog( "通过QQ登录，并且没有回调");
				TencentSDK.this.hasQQLogin = false;
				isInProgress = false;
				loginListener.onFailture(205, "取消登录");
				BelvaZoCore.sendLog("用户取消登录QQ");
			}
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BelvaZoCore.sendLog("MSDK--> onNewIntent --> tencent callback");
		// Before init succeeds the intent is ignored. After that, both branches hand it to
		// handleCallback and only the log differs.
		if(isWegameInitSuccess){
			if(WGPlatform.wakeUpFromHall(intent)) {
				BelvaZoCore.sendLog("登录平台来自游戏大厅");
				WGPlatform.handleCallback(intent);
			}else{
				BelvaZoCore.sendLog("登录平台不是游戏大厅");
				WGPlatform.handleCallback(intent);
			}
		}
	}

	@Override
	public void changeAccount(Context context, SQResultListener listener) {
		super.changeAccount(context, listener);
		BelvaZoCore.sendLog("进入tencent切换账号");
		// Runs the normal login flow, which replaces the static loginListener with the new
		// listener.
		login(context, listener);
	}

	@Override
	public void submitRoleInfo(HashMap<String, String> infos) {
		super.submitRoleInfo(infos);
		// Keeps the submitted role map in the inherited userMap field after the base class handles
		// it.
		userMap = infos;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BelvaZoCore.sendLog("onActivityResult");
		// Every activity result is forwarded to the SDK, whatever the request code.
		WGPlatform.onActivityResult(requestCode, resultCode, data);
	}

}
