/*
 * Records crash counts and a random per-install id in the "Global" preferences, reports each
 * uncaught throwable, and turns off app features whose code appears in the failing stack before
 * passing the throwable on. The constructor captures whatever default handler is in place at that
 * moment and creates the id only if none is stored. An instance must therefore be built before it
 * is installed as the default, so the chain reaches the previous handler. On a crash, the counter
 * is updated and reported first, then the stack and message are scanned to set feature flags in
 * Prefs, and finally the saved handler runs.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrobex.nightmode.bluelightfilter.c.Prefs;

import java.util.Random;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler (Context context)
    {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // An empty string means no id was stored yet; later constructions keep the first id.
        if (getAnrUuid(context).equals("")) {
            long uuid = new Random().nextLong();
            setAnrUuid(context, "" + uuid);
        }
    }


    public static SharedPreferences getGlobalPrefs(Context context) {
        return context.getSharedPreferences("Global", Context.MODE_PRIVATE);
    }

    public static String getAnrUuid(Context context) {
        return getGlobalPrefs(context).getString("anr_uuid", "");
    }

    public static void setAnrUuid(Context context, String uuid) {
        getGlobalPrefs(context).edit().putString("anr_uuid", uuid).apply();
    }

    public int getAnrTracker(Context context) {
        return getGlobalPrefs(context).getInt("anr_tracker", 0);
    }

    public void setAnrTracker(Context context, int count) {
        getGlobalPrefs(context).edit().putInt("anr_tracker", count).apply();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        int tracker = getAnrTracker(context);
        // stored counter starts at 1000, the reported count is the previous value plus one
        setAnrTracker(context, tracker >= 1000 ? tracker + 1 : 1000);
        tracker++;

        CrashReporter.reportError(context, throwable, true, "ErrorCount: " + tracker +"\n\n" + getAnrUuid(context));

        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        String className = "";
        if (throwable.getClass() != null) {
            className = className + throwable.getClass().getName();
        }
        if (className.equals("java.lang.SecurityException")) {
            // Only a SecurityException whose stack passes through the analytics package disables
            // analytics; other exception types skip this loop.
            for (StackTraceElement ste : stackTraceElements) {
                String stackTrace = "" + ste.getClassName();
                if (stackTrace.contains("com.google.android.gms.analytics")) {
                    Analytics.disable(context);
                }
            }
        }
        for (StackTraceElement ste : stackTraceElements) {
            String stackTrace = "" + ste.getClassName();
            if (stackTrace.contains("com.crashlytics.android") || stackTrace.contains("io.fabric.sdk.android")) {
                Prefs.putBoolean(context, "enable_fabric", false);
            }
            if (stackTrace.contains("mobvista")) {
                Prefs.putBoolean(context, "enable_mobvista", false);
            }
        }
        String msg = "" + throwable.getMessage();
        if (msg.contains("com.android.server.job.controllers.JobStatus.getUid()")) {
            Prefs.putBoolean(context, "enable_job", false);
        }

        defaultHandler.uncaughtException(thread, throwable);
    }
}
