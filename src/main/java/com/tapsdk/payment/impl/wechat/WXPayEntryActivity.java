/*
 * Receives WeChat pay results through the OpenSDK and passes them on as local broadcasts. Each
 * launch intent, from onCreate or onNewIntent, goes to wxApi.handleIntent, which calls back
 * onResp; onResp turns the error code into one of three action strings carrying the error message,
 * then finishes without animation. While the activity lives, a receiver for the WeChat refresh
 * action registers the app id again, and onDestroy unregisters it.
 */
package com.tapsdk.payment.impl.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tapsdk.payment.utils.WXApiHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import tds.androidx.core.content.LocalBroadcastManager;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Comes from the shared helper in onCreate; while it is null, onNewIntent and the refresh
     * receiver do nothing.
     */
    private IWXAPI wxApi;
    private BroadcastReceiver wxBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception here is only logged: the activity stays open and the receiver below is
        // still registered.
        try {
            wxApi = WXApiHelper.getInstance().getWxApi();
            if (null != wxApi) {
                // handleIntent passes the result to onResp on this activity, which finishes it.
                wxApi.handleIntent(getIntent(), this);
            } else {
                // Without an api, e.g. after a process restart, the result cannot be read; close.
                finish();
            }
        } catch (Exception e) {
            TapPaymentLogger.e("wxApi handleIntent exception: " + e);
        }

        // Created and registered on every path, even after finish() above, so onDestroy always
        // finds it set.
        wxBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (null != wxApi) {
                        wxApi.registerApp(WXApiHelper.getInstance().wxAppId);
                    }
                } catch (Exception e) {
                    TapPaymentLogger.e("onReceive WeChat refresh wxapp action and registerApp error: " + e);
                }
            }
        };
        registerReceiver(wxBroadcastReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent() returns this newest launch, not the
        // one from onCreate.
        setIntent(intent);
        if (null != wxApi) {
            wxApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            TapPaymentLogger.d("wechat pay onResp type: " + resp.getType() + ", errCode: " + resp.errCode);
            // ERR_OK maps to the success action and ERR_USER_CANCEL to the cancel action; any
            // other code, such as a generic failure, maps to the error action. All three carry
            // errStr, which may be null.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    sendResult("action_appPaySuccess", resp.errStr);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    sendResult("action_appPayCancel", resp.errStr);
                    break;
                default:
                    sendResult("action_appPayError", resp.errStr);
                    break;
            }
        } else {
            TapPaymentLogger.e("wechat pay onResp null result.");
        }
        // Reached for a null response too, so the activity always closes; zero resources mean no
        // transition animation.
        overridePendingTransition(0, 0);
        this.finish();
    }

    private void sendResult(String action, String errMsg) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("extra_appPayErrorMessage", errMsg);
        // A local broadcast reaches only receivers in this process registered with the same
        // manager for these action strings.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        if (null != wxBroadcastReceiver) {
            unregisterReceiver(wxBroadcastReceiver);
        }
        super.onDestroy();
    }
}
