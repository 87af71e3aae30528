/*
 * Checks that WXPayEntryActivity turns a WeChat pay result into one broadcast per result and then
 * finishes, whether the result comes at launch or through onNewIntent. It also checks the screen
 * still finishes when no api is held, and that each refresh broadcast makes it register the app id
 * again until it is destroyed. setUp initialises the api as the payment start would and registers
 * a receiver on the application for the three result actions. Every delivered broadcast lands in
 * results in arrival order. Delivery is posted to the main looper, so tests must idle it before
 * reading.
 */
package com.tapsdk.payment.impl.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.tapsdk.payment.utils.WXApiHelper;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /**
     * Fixed id handed to init in setUp, so every test registers the same app.
     */
    private static final String APP_ID = "wx5e1f0c2a7d9b3c41";
    /**
     * The action that the registerAttempts test broadcasts to make the open activity register
     * again.
     */
    private static final String REFRESH = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";

    private Application app;
    /**
     * Filled only on the main thread when the looper is idled, and never cleared, so each test
     * reads its entries relative to their count.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        // The application context outlives each activity, so the receiver stays registered for the
        // whole test.
        app = RuntimeEnvironment.getApplication();
        // What the payment start does before WeChat can answer.
        WXApiHelper.getInstance().init(app, APP_ID);
        IntentFilter filter = new IntentFilter("action_appPaySuccess");
        filter.addAction("action_appPayCancel");
        filter.addAction("action_appPayError");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /** The Intent that WeChat starts with a pay result, built with the SDK's own channel. */
    private Intent weChatResult(int errCode, String errStr) {
        // Builds the PayResp, serialises it into a Bundle and lets MMessageActV2 start the named
        // activity in this package. Robolectric records that start instead of performing it, so
        // the intent can be read back and launched by the test.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        // A fixed sample prepay id; the tests never check it.
        resp.prepayId = "wx201410272009395522657a690389285100";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.bundle = bundle;
        // Fails the test at once if the SDK refuses to send, instead of getNextStartedActivity
        // later returning null.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return intent;
    }

    private Intent lastResult() {
        // Runs the posted broadcast deliveries first; with none delivered, results is empty and
        // get throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @Test
    public void payResultIsBroadcastLocallyAndTheScreenCloses() {
        // Parallel arrays: index i pairs a result code with the action it must produce, so ERR_OK
        // maps to success, ERR_USER_CANCEL to cancel and ERR_COMM to error.
        String[] actions = {"action_appPaySuccess", "action_appPayCancel", "action_appPayError"};
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM};
        for (int i = 0; i < codes.length; i++) {
            WXPayEntryActivity activity =
                    Robolectric.buildActivity(WXPayEntryActivity.class, weChatResult(codes[i], "message " + i)).setup().get();
            Intent result = lastResult();
            assertEquals(actions[i], result.getAction());
            // errStr travels back under this extra for every outcome, success included, so
            // "message 0" is expected on the success broadcast too.
            assertEquals("message " + i, result.getStringExtra("extra_appPayErrorMessage"));
            assertTrue(activity.isFinishing());
        }
        // Exactly three broadcasts for three launches proves no result is sent twice.
        assertEquals(codes.length, results.size());
    }

    @Test
    public void aResultArrivingWhileOpenIsHandledTheSameWay() {
        // A plain launch intent carries no result, so nothing is broadcast and the screen stays
        // open.
        ActivityController<WXPayEntryActivity> controller =
                Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(app, WXPayEntryActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertFalse(controller.get().isFinishing());

        Intent resultIntent = weChatResult(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        // Delivers the cancel result to the running activity through onNewIntent rather than a new
        // launch.
        controller.newIntent(resultIntent);
        assertEquals("action_appPayCancel", lastResult().getAction());
        // The activity must adopt the new intent as its own, which the assertion checks by
        // equality.
        assertEquals(resultIntent, controller.get().getIntent());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutAnApiAfterARestartTheScreenStillCloses() throws Exception {
        // A restarted process holds no api until the payment start runs init again.
        Field api = WXApiHelper.class.getDeclaredField("wxApi");
        // The field is private, so reflection clears it. setUp's init restores it before every
        // test, so the null does not leak into other tests.
        api.setAccessible(true);
        api.set(WXApiHelper.getInstance(), null);
        WXPayEntryActivity activity = Robolectric.buildActivity(
                WXPayEntryActivity.class, weChatResult(BaseResp.ErrCode.ERR_OK, null)).setup().get();
        // The activity must still finish when the helper returns a null api, instead of throwing
        // or staying open.
        assertTrue(activity.isFinishing());
    }

    /** The SDK logs each registerApp; without WeChat installed, it refuses it. */
    private static int registerAttempts() {
        int attempts = 0;
        // ShadowLog keeps every log call for the test, so counting this tag's "register app" lines
        // counts every registerApp call made so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            attempts += item.msg.startsWith("register app") ? 1 : 0;
        }
        return attempts;
    }

    @Test
    public void whileOpenEachRefreshRegistersTheAppIdAgainUntilDestroy() {
        ActivityController<WXPayEntryActivity> controller =
                Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(app, WXPayEntryActivity.class)).setup();
        // Taken as a baseline because setUp's init and the activity's own start may already have
        // registered.
        int attempts = registerAttempts();
        app.sendBroadcast(new Intent(REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one more attempt per refresh broadcast.
        assertEquals(attempts + 1, registerAttempts());

        // After destroy no receiver may remain for the refresh action, or later refreshes would
        // reach a dead activity.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(REFRESH)));
    }
}
