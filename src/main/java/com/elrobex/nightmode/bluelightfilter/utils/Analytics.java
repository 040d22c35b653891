package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;

public class Analytics {
    private static boolean enabled = true;
    private static Analytics instance = null;
    public static String trackingId = "UA-00000000-0";

    /**
     * Clears the in-memory flag and persists enable_ga as false.
     */
    public static void disable(Context ctx) {
        enabled = false;
        Prefs.putBoolean(ctx, "enable_ga", false);
    }

    /**
     * value is not used. The label joins the version code, action and label, e.g. "42-Show-" for
     * action "Show" with an empty label. Nothing is sent once disabled. Send failures are printed
     * and dropped.
     */
    public static void sendEvent(Context ctx, String category, String action, String label, Long value) {
        if (!enabled) {
            return;
        }
        try {
            Answers.getInstance()
                    .logCustom(new CustomEvent(category).putCustomAttribute("action", action)
                            .putCustomAttribute("label", AppUtils.getAppVersionCode(ctx) + "-" + action + "-" + label));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEvent(final Context ctx, final String category, final String action, final String label) {
        sendEvent(ctx, category, action, label, null);
        // Logged at error level under "-GA-" even if sending failed.
        Log.e("-GA-", category + "-" + action + "-" + label);
    }

    public static void logError(final Context ctx, final String location, final Throwable e, boolean isCaught) {
    }
}
