/*
 * Takes an order from the launching intent, waits one second, then launches a Unipay payment built
 * from the stored login data, using WeChat or QQ tokens depending on TencentSDK.tencentType. When
 * the payment callback reports success, it records a stat event and posts the order to
 * midasPayUrl, retrying with growing delays until the server returns state 1 or the retry limit is
 * passed. All outcomes go to TencentSDK.tencent_payListener. The callbacks, onResume and
 * paySecondHandler share payCallBackBoolean, so that a return from the payment screen with no
 * callback still starts the server submission, and only once.
 */
package com.belvazo.msdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SDKActivity;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.TencentRequest;
import com.belvazo.msdk.api.sdk.TencentSDK;
import com.belvazo.msdk.http.RequestParams;
import com.tencent.stat.StatService;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.plugsdk.UnipayResponse;
import com.tencent.unipay.request.UnipayGameRequest;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.json.JSONObject;

//支付界面只负责调用支付，成功、失败都在回调中处理，然后让界面消失
public class TencentPayActivity extends SDKActivity{
	
	/**
	 * Read with getInt, so it is 0 when the extra is absent; it is sent to the server and to the
	 * stat event.
	 */
	private int money;
	/**
	 * Becomes the request's saveValue as a decimal string, e.g. 10 becomes "10".
	 */
	private int gcradio_tencent;
	private String app_id;
	private String midasPayUrl;
	private String change_id;
	private String costGameCoins;
	private String verifyToken;
	private String zoneid;
	private String productName;
	
	private UnipayPlugAPI unipayAPI = null;
	/**
	 * Failed-state replies are retried while payTime <= 5: delays of 1, 2, 3, 4 and 5 seconds, so
	 * six requests in all before failure is reported.
	 */
	private final int PAY_TIMEMAX = 5;
	/**
	 * Counts consecutive failed-state replies; only a successful reply resets it, so the error and
	 * exception paths leave it unchanged.
	 */
	private int payTime = 0;
	
	/**
	 * Time unit in milliseconds: one second before launch, three seconds before the resume retry,
	 * and the step of the retry backoff.
	 */
	private final int PAY_SECOND = 1000;
	/**
	 * Starts true, so nothing is retried until LaunchPay has returned. false means a payment was
	 * launched and neither a callback nor the retry after returning has come yet.
	 */
	private boolean payCallBackBoolean = true;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		money = getIntent().getExtras().getInt("money");
		gcradio_tencent = getIntent().getExtras().getInt("gcradio_tencent");
		app_id = getIntent().getStringExtra("appid");
		midasPayUrl = getIntent().getStringExtra("midasPayUrl");
		change_id = getIntent().getStringExtra("change_id");
		costGameCoins = getIntent().getStringExtra("costGameCoins");
		verifyToken = getIntent().getStringExtra("verifyToken");
		zoneid = getIntent().getStringExtra("zoneid");
		productName = getIntent().getStringExtra("productName");
		// The launch is delayed by one second; onDestroy removes this message if the activity
		// closes first.
		payHandle.sendEmptyMessageDelayed(0, PAY_SECOND);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BelvaZoCore.sendLog("TencentPayActivity:onStart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BelvaZoCore.sendLog("TencentPayActivity:onResume");
		// onResume also runs right after onCreate, but the flag is still true then; it is false
		// only after a launch that has had no callback.
		if (!payCallBackBoolean) {
			BelvaZoCore.sendLog("没有回调，进入延时二次充值");
			paySecondHandler.sendEmptyMessageDelayed(0, PAY_SECOND*3);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		BelvaZoCore.sendLog("TencentPayActivity:onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BelvaZoCore.sendLog("TencentPayActivity:onDestroy");
		// Closed before the one-second wait ended: the payment is not launched.
		payHandle.removeMessages(0);
	}

	/**
	 * Builds the request from the stored login JSON and launches it; any exception, such as a
	 * missing JSON key, reports -1 to the listener and closes the activity.
	 */
	private void pay() {
		try {
			unipayAPI = new UnipayPlugAPI(this);
			unipayAPI.setOfferId(TencentSDK.offerId);
			if(TencentSDK.isPayTest){
				BelvaZoCore.sendLog("进行沙箱支付模式");
				unipayAPI.setEnv("test");
			}else{
				BelvaZoCore.sendLog("进行正常支付模式");
				unipayAPI.setEnv("release");
			}
			//设为true，系统会输出log信息
			unipayAPI.setLogEnable(true);
			// Null when the image cannot be loaded, and that null is passed on as resData.
			byte[] good = imageBitmap("sy37_good", "drawable");
			// getString throws if a key is absent, which sends control to the catch block.
			JSONObject yyb = new JSONObject(MultiSDKUtils.getYYB(this));
			String sessionType = "";
			String sessionId = "";
			String openKey = "";
			String midaicount = gcradio_tencent+"";
			//判断是QQ还是微信支付(1 微信支付，其他 QQ支付)
			if("1".equals(TencentSDK.tencentType)){
				BelvaZoCore.sendLog("调用微信支付");
				openKey = yyb.getString("access_token");
				sessionId = "hy_gameid";
				sessionType = "wc_actoken";
			}else {
				BelvaZoCore.sendLog("调用QQ支付");
				openKey = yyb.getString("pay_token");
				sessionId = "openid";
				sessionType = "kp_actoken";
			}
			UnipayGameRequest unipayRequest = new UnipayGameRequest();
	        unipayRequest.offerId = TencentSDK.offerId;							//应用id，必须用management center上创建支付应用时申请的offerID值
	        unipayRequest.openId = yyb.getString("openid");			//登录dp返回的openid,它可能是QQ号，也可能是微信号
	        unipayRequest.openKey = openKey;            //登录dp返回的openkey
	        unipayRequest.sessionId = sessionId;           //登录dp返回的sessionID和SessionType
	        unipayRequest.sessionType = sessionType;
	        unipayRequest.zoneId = zoneid;					//分区名
	        unipayRequest.pf=yyb.getString("pf");	//pf,由dp返回
	        unipayRequest.pfKey = yyb.getString("pfkey");			//支付中用到的pfkey,由dp返回
	        unipayRequest.acctType = "common";         //固定写法
	        unipayRequest.resData = good;
	        unipayRequest.isCanChange = false;
	        unipayRequest.saveValue = midaicount;
	        
	        // The open key is written as *** instead of its value.
	        BelvaZoCore.sendLog("offerId:" + unipayRequest.offerId + "--openId:" + unipayRequest.openId
	        +"--openKey:***"+"--sessionId:" +unipayRequest.sessionId+"--sessionType:" +unipayRequest.sessionType+"--zoneId:" +unipayRequest.zoneId
	        +"--pf:" +unipayRequest.pf+"--pfKey:" +unipayRequest.pfKey+"--acctType:" +unipayRequest.acctType+"--resData:" +unipayRequest.resData +"--iscanChange:"
	        +unipayRequest.isCanChange+ "--saveValue:" +unipayRequest.saveValue);
	        // If LaunchPay throws, the flag below stays true, so no resume retry is ever
	        // scheduled.
	        unipayAPI.LaunchPay(unipayRequest, unipayStubCallBack);
	        //标记为尚未回调，如果在中间页闪退了就可以通过该值进行判断
	        payCallBackBoolean = false;
		} catch (Exception e) {
			e.printStackTrace();
			BelvaZoCore.sendLog("支付失败："+e.getMessage());
			if (TencentSDK.tencent_payListener != null) {
				TencentSDK.tencent_payListener.onFailture(-1, "支付失败，请稍后重试");
			}
			finish();
		}
	}
	
	
	/**
	 * Remote callbacks can arrive off the main thread, so listener and network work is posted to
	 * the main looper.
	 */
	IUnipayServiceCallBackPro.Stub unipayStubCallBack = new IUnipayServiceCallBackPro.Stub() {
		
		@Override
		public void UnipayCallBack(final UnipayResponse message) throws RemoteException {
			BelvaZoCore.sendLog("UnipayCallBack \n\n" +
					"resultCode = " + message.resultCode + "\n" +
					"payChannel = " + message.payChannel + "\n" +
					"payState = " + message.payState + "\n" +
					"providerState = " + message.provideState + "\n" +
					"saveNum=" + message.realSaveNum + "\n" +
					"resultMsg=" + message.resultMsg + "\n" +
					"extendInfo=" + message.extendInfo);
			// Set before posting so that a pending paySecondHandler message or a later onResume
			// does not start a second submission chain.
			payCallBackBoolean = true ;
			new Handler(getMainLooper()).post(new Runnable() {  
				public void run() {
					// resultCode 0 is the only value treated as success; any other code goes to
					// the listener with resultMsg, or an empty text if resultMsg is null.
					if (message.resultCode == 0) {
						Properties prop = new Properties();
						prop.setProperty("productName", productName);
						prop.setProperty("money", money+"");
						prop.setProperty("mType", TencentSDK.tencentType);
						StatService.trackCustomKVEvent(TencentPayActivity.this, "payByMidasSuccess", prop);
						BelvaZoCore.sendLog("米大师支付成功，访问游戏服务器");
						paySencondMethod();
					}else {
						//米大师支付失败，返回失败信息
						if (TencentSDK.tencent_payListener != null) {
							TencentSDK.tencent_payListener.onFailture(-1, "支付失败:"+((message.resultMsg == null) ? "" : message.resultMsg));
						}
						BelvaZoCore.sendLog("米大师支付失败："+message.resultMsg);
					}
				}  
			});  
			// The activity finishes right after posting, so the posted runnable and the server
			// submission complete later.
			finish();
		}

		@Override
		public void UnipayNeedLogin() throws RemoteException {
			Log.i("UnipayPlugAPI", "UnipayNeedLogin");
			payCallBackBoolean = true ;
			//米大师登录状态已失效
			new Handler(getMainLooper()).post(new Runnable() {  
				public void run() {
					if (TencentSDK.tencent_payListener != null) {
						TencentSDK.tencent_payListener.onFailture(-1, "支付失败:用户需要登录");
					}
					BelvaZoCore.sendLog("米大师支付失败:用户需要登录");
				}  
			});  
			finish();
		}
	};
	
	/**
	 * Created on the activity's thread; every message it dispatches, whatever its what value,
	 * calls pay().
	 */
	Handler payHandle = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			pay();
		}
		
	};

	/**
	 * Takes app_id and the token from the field and the stored login, not from the parameters. A
	 * reply with state 1 reports success; any other state is retried with a backoff.
	 */
	public void paySecond(String midasPayUrl,String change_id,int money,String costGameCoins,String verifyToken,final SQResultListener payListener){
		RequestParams params = new RequestParams();
		params.put("app_id", app_id);
		params.put("token", MultiSDKUtils.getToken(this));
		params.put("flag", TencentSDK.tencentType+"");
		params.put("change_id", change_id);
		params.put("money", money+"");
		params.put("costGameCoins", costGameCoins+"");
		params.put("verifyToken",verifyToken);
		params.put("yyb_param", MultiSDKUtils.getYYB(this));
		BelvaZoCore.sendLog("二次提交参数 change_id:" + change_id);
		BelvaZoCore.sendLog("二次提交URL:"+midasPayUrl);
		TencentRequest requestManager = new TencentRequest(this);
		requestManager.paySecondRequest(midasPayUrl, params, new MRequestCallBack() {

			@Override
			public void onRequestSuccess(String content) {
				try {
					JSONObject jsonObj = new JSONObject(content);
					// A reply without state or msg throws, which reports failure 203 without a
					// retry.
					if (jsonObj.getInt("state") == 1) {
						BelvaZoCore.sendLog("二次充值成功");
						payTime = 0;
						payListener.onSuccess(new Bundle());
					}else {
						BelvaZoCore.sendLog("二次充值失败,payTime:"+payTime+" msg:"+jsonObj.getString("msg"));
						payTime++;
						if (payTime <= PAY_TIMEMAX) {
							BelvaZoCore.sendLog("二次充值失败,再次调用二次充值接口");
							// The delay grows with payTime: 1000 ms after the first failure, 5000
							// ms after the fifth. The runnable rereads the same order fields.
							new Handler(getMainLooper()).postDelayed(runnablePaysecon, payTime*PAY_SECOND);
						}else {
							BelvaZoCore.sendLog("二次充值失败");
							StatService.trackCustomKVEvent(TencentPayActivity.this,"exchangeFail",null);
							payListener.onFailture(203, "充值失败："+jsonObj.getString("msg"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					payListener.onFailture(203, "充值失败："+e.getMessage());
				}
			}

			@Override
			public void onRequestError(String errorMsg) {
				// Network errors are reported at once with 203 and are not retried.
				payListener.onFailture(203, errorMsg);
			}
		}, false);
	}
	
	Handler paySecondHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The callback may have come during the three-second wait, so the flag is checked
			// again here. It is set once the retry starts, so a later resume starts no second chain.
			if (!payCallBackBoolean) {
				payCallBackBoolean = true;
				paySencondMethod();
			}
		}
	};
	
	/**
	 * Always uses the order fields from the intent and the listener currently stored in
	 * TencentSDK.
	 */
	private void paySencondMethod(){
		paySecond(midasPayUrl,change_id,money,costGameCoins,verifyToken,TencentSDK.tencent_payListener);
	}
	
	Runnable runnablePaysecon = new Runnable() {
		
		@Override
		public void run() {
			paySencondMethod();
		}
	};
	
	/**
	 * Looks up the resource id by name and type, decodes it and encodes it as PNG, where the
	 * quality value has no effect. Any failure, such as an unknown id that leaves bmp null,
	 * returns null.
	 */
	private byte[] imageBitmap(String name, String type) {
		byte[] goodsResData = null;
		try {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), MultiSDKUtils.getIdByName(name, type, getPackageName(), this));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			goodsResData = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return goodsResData;
	}
}
