/*
 * Single error sink: writes the throwable to logcat under the CrashReporter tag, then forwards it
 * to Analytics along with whether it was caught.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.util.Log;

public class CrashReporter {

    /**
     * Logs the error with its message and hands both on to Analytics.logError.
     */
    public static void reportError(Context context, Throwable throwable, boolean isCaught, String msg) {
        Log.e("CrashReporter", msg, throwable);
        Analytics.logError(context, msg, throwable, isCaught);
    }
}
