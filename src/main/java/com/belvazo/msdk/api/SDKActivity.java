/*
 * Builds a full-screen layout in code that shows a payment help message and a return button, and
 * finishes the activity when the background, the message or the button is tapped. The message
 * starts hidden, and a delayed handler message reveals it four seconds after onCreate. The button
 * is also hidden, and nothing shown here makes it visible.
 */
package com.belvazo.msdk.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * 支付提示界面，点击任意处返回游戏
 */
public class SDKActivity extends Activity {

	private LinearLayout father;
	private TextView tips;
	private Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		father = new LinearLayout(this);
		tips = new TextView(this);
		ok = new Button(this);

		father.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		tips.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		ok.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// Colors are looked up by resource name through MultiSDKUtils.getIdByName, so the host
		// package must define color resources with these exact names.
		father.setBackgroundColor(getResources().getColor(
				MultiSDKUtils.getIdByName("transparent", "color",
						getPackageName(), this)));

		tips.setBackgroundColor(getResources().getColor(
				MultiSDKUtils.getIdByName("orange", "color", getPackageName(),
						this)));

		father.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SDKActivity.this.finish();
			}
		});

		tips.setText("友情提示：\n1.无法弹出支付页面或支付失败？\n—点击屏幕返回游戏并重试。\n2.一直无法弹出支付页面？\n—请尝试重新安装支付插件【腾讯充值】。\n感谢您的使用，^_^");

		tips.setTextSize(20);
		tips.setTextColor(getResources().getColor(
				MultiSDKUtils.getIdByName("white", "color", getPackageName(),
						this)));
		tips.setPadding(20, 20, 20, 20);

		tips.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SDKActivity.this.finish();
			}
		});

		ok.setText("返回游戏");
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SDKActivity.this.finish();
			}
		});

		// Both children start GONE, so at first the screen is only the transparent, clickable
		// background.
		tips.setVisibility(View.GONE);
		ok.setVisibility(View.GONE);

		father.setGravity(Gravity.CENTER);
		father.setOrientation(LinearLayout.VERTICAL);
		father.addView(tips);
		father.addView(ok);

		setContentView(father);

		// 延迟4秒后显示提示
		showHandler.sendEmptyMessageDelayed(0, 4000);

	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the activity, so
	 * handleMessage runs there and can change tips. The message's what value is ignored.
	 */
	Handler showHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			tips.setVisibility(View.VISIBLE);
		}
	};
}
