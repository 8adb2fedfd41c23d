/*
 * Builds a vertical layout with a result line and one button per SDK call, then creates TencentSDK
 * with the SDK settings and an init listener. Every listener writes its call's name and outcome
 * into the same line, so only the latest result is visible. The activity's lifecycle events and
 * activity results are passed straight on to the SDK object.
 */
package com.teltanex.rm1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.TencentSDK;

import java.util.HashMap;

/**
 * The game's activity. Its SDK glue is real: it builds InitBean from the SDK settings, creates
 * TencentSDK and forwards the lifecycle to it. The game's engine and UI are not part of this
 * project, so a plain stand-in screen takes their place: one button per SDK call the game makes
 * and a line with each listener's last result.
 */
public class MainActivity extends Activity {

    /**
     * Assigned at the end of onCreate. The click handlers and lifecycle forwards read it later, so
     * it is set by the time they run.
     */
    private TencentSDK sdk;
    private TextView lblResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        lblResult = new TextView(this);
        layout.addView(lblResult);
        addButton(layout, "登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "login" label marks the result line, so results from different calls can be
                // told apart.
                sdk.login(MainActivity.this, listener("login"));
            }
        });
        addButton(layout, "充值 6 元", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order id is "D" plus the current milliseconds, so each click sends a new id.
                // dcn "60" is dmoney 6 times dradio 10.
                sdk.pay(MainActivity.this, "D" + System.currentTimeMillis(), "元宝", "60", "1", "一区",
                        "", "r1", "角色一", 1, 6f, 10, listener("pay"));
            }
        });
        addButton(layout, "切换账号", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.changeAccount(MainActivity.this, listener("changeAccount"));
            }
        });
        addButton(layout, "提交角色", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> role = new HashMap<>();
                role.put("roleId", "r1");
                role.put("roleName", "角色一");
                role.put("roleLevel", "1");
                role.put("serverId", "1");
                sdk.submitRoleInfo(role);
            }
        });
        addButton(layout, "退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk.logout(MainActivity.this, listener("logout"));
            }
        });
        setContentView(layout);

        // Created after setContentView, so the screen is already set when the SDK's constructor
        // runs.
        sdk = new TencentSDK(this, new InitBean(MultiSDKUtils.readPropertites(this, MultiSDKUtils.SDK_INFO)),
                listener("init"));
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        layout.addView(button);
    }

    private SQResultListener listener(final String call) {
        return new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                // setText touches the view, so these callbacks must arrive on the main thread;
                // MRequestManager's replies do.
                lblResult.setText(call + " onSuccess " + bundle);
            }

            @Override
            public void onFailture(int code, String msg) {
                lblResult.setText(call + " onFailture " + code + " " + msg);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle forward follows the super call. sdk was created in onCreate, so it is not
        // null here.
        sdk.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdk.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for activities started from this activity reach the SDK only through this
        // forward.
        sdk.onActivityResult(requestCode, resultCode, data);
    }
}
