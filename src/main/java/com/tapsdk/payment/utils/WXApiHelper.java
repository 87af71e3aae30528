/*
 * An eagerly built, process-wide singleton: init stores the app id in the public field, creates
 * the WeChat api for it and registers the app with it, and later code reads either one back.
 */
package com.tapsdk.payment.utils;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the WeChat app id and the api that the payment start creates. getWxApi returns null until
 * init has run.
 */
public final class WXApiHelper {

    private static final WXApiHelper INSTANCE = new WXApiHelper();

    public String wxAppId;
    private IWXAPI wxApi;

    private WXApiHelper() {}

    public static WXApiHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        // Each call to init overwrites both fields and registers again, so the last context and
        // app id win.
        wxAppId = appId;
        wxApi = WXAPIFactory.createWXAPI(context, appId);
        wxApi.registerApp(appId);
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }
}
