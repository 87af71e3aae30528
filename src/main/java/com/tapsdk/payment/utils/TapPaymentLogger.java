/*
 * Static wrappers that send debug and error messages to Android's Log under the fixed TAG, so all
 * payment output can be filtered together.
 */
package com.tapsdk.payment.utils;

import android.util.Log;

/**
 * Logs the payment flow under one tag.
 */
public final class TapPaymentLogger {

    private static final String TAG = "TapPayment";

    private TapPaymentLogger() {}

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
