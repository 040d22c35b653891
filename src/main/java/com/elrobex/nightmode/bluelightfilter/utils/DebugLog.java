/*
 * Lazily created singleton whose log method reads the static debug flag on every call, so turning
 * the flag on or off takes effect at once.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.util.Log;

import com.elrobex.nightmode.bluelightfilter.c.AnalyticsIds;

/**
 * Writes to logcat only while the DEBUG MODE switch (AnalyticsIds.debugMode) is on.
 */
public class DebugLog {
    private static DebugLog instance;

    public static synchronized DebugLog getInstance() {
        if (instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }

    public void log(Context context, String msg) {
        if (AnalyticsIds.debugMode) {
            Log.d("DebugLog", msg);
        }
    }
}
