/*
 * Collects static helpers used across the app for the filter service, overlay permission, window
 * and screen state, time checks and event reporting. Several methods share state through Prefs
 * keys. "filter_on" is written by setFilterOn and read by isFilterOn and
 * ensureFilterServiceRunning; reportAlive keeps "last_alive_time"; isAlarmTime reads the alarm
 * start and end keys. Commands reach FilterService as an int "command" extra on startService
 * intents: pauseFilterService sends 2, while startFilterService and ensureFilterServiceRunning
 * send 3. reportAlive relies on isSameDay, which in turn uses the local-day index from
 * getDayIndex.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.receiver.ReminderReceiver;
import com.elrobex.nightmode.bluelightfilter.service.FilterService;
import com.elrobex.nightmode.bluelightfilter.service.ServiceChecker;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class AppUtils {

    public static boolean isFilterOn(Context c) {
        return Prefs.getBoolean(c, "filter_on", false);

    }

    public static void setFilterOn(Context c, boolean on) {
        Prefs.putBoolean(c, "filter_on", on);
    }

    public static void shareText(Context c, String subject, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        // The send intent is started directly, without a chooser, with the subject and body as
        // extras and a plain-text type.
        c.startActivity(shareIntent);
    }

    public static int getAppVersionCode(Context c) {
        int versionCode = -1;
        try {
            // Any lookup failure is swallowed, so callers get -1 instead of an exception.
            versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static boolean isSameDay(long t1, long t2) {
        long diff = t1 - t2;
        // The range check alone is not enough: 10:00 and 23:00 of the previous day are 11 hours
        // apart, but their local day indices differ, so the result is false.
        if (diff < 24 * 3600 * 1000l && diff > -24 * 3600 * 1000l
                && getDayIndex(t1) == getDayIndex(t2)) {
            return true;
        }
        return false;
    }

    private static long getDayIndex(long t) {
        // Shifts the instant by the zone offset in force at that instant before the integer
        // division, so days split at local midnight; with a +2h offset, 23:00 UTC on day N becomes
        // 01:00 local and yields index N+1.
        int offset = TimeZone.getDefault().getOffset(t);
        return (t + offset) / (24 * 3600 * 1000l);
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncation rounds to the nearest value for positive inputs: 16dp at
        // density 2.75 gives 44.0 + 0.5 = 44.5, which truncates to 44.
        return (int) (dp * scale + 0.5f);
    }

    public static void ensureFilterServiceRunning(Context context) {
        // Either condition triggers the start command, so it is still sent to a running service
        // when the stored flag is off; start failures are only printed.
        if (!ServiceChecker.isServiceRunning(context,
                "com.elrobex.nightmode.bluelightfilter.service.FilterService") || !Prefs.getBoolean(context, "filter_on", false)) {
            try {
                Intent i = new Intent(context, FilterService.class);
                i.putExtra("command", 3);
                context.startService(i);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void pauseFilterService(Context context) {
        try {
            Intent i = new Intent(context, FilterService.class);
            // Command 2 is delivered through startService, so this call also starts the service if
            // it was not already running.
            i.putExtra("command", 2);
            context.startService(i);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void startFilterService(Context context) {
        try {
            Intent i = new Intent(context, FilterService.class);
            i.putExtra("command", 3);
            context.startService(i);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean canDrawOverlays(Context context) {
        boolean flag = true;
        try {
            // The method is looked up by reflection so the call runs even where it doesn't exist;
            // any lookup or invocation failure leaves the default of true.
            Method method = Settings.class.getMethod("canDrawOverlays", Context.class);
            flag = (boolean) method.invoke(null, context);
        } catch (Exception e) {
        }
        return flag;
    }

    public static int randomInt(int range) {
        // A new generator is created on each call; range must be positive or nextInt throws
        // IllegalArgumentException.
        return new Random().nextInt(range);
    }

    public static void setFullScreen(Activity context, boolean fullScreen) {
        try {
            // A true argument clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, and a false one
            // sets both; exceptions are printed, not rethrown.
            if (fullScreen) {
                WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                context.getWindow().setAttributes(attrs);
                context.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                context.getWindow().setAttributes(attrs);
                context.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void sendReminderBroadcast(Context context, int type, int from) {
        // The explicit intent targets ReminderReceiver, so the broadcast goes only to that
        // component, carrying the type and origin codes unchanged.
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.elrobex.nightmode.bluelightfilter.reminder.cycle");
        intent.putExtra("type", type);
        intent.putExtra("from", from);
        context.sendBroadcast(intent);
    }

    public static boolean isScreenOn(Context context) {
        boolean isScreenOn = false;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Returns false if the service lookup or the query fails.
            isScreenOn = pm.isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isScreenOn;
    }

    public static boolean requestOverlayPermission(Context context) {
        // Skips the request for one manufacturer and when overlay permission is already held;
        // returns true only when the settings screen was launched. The broadcast with command 2
        // goes out before the settings activity starts.
        if (!TextUtils.equals("MEIZU", Build.MANUFACTURER.toUpperCase()) && !AppUtils.canDrawOverlays(context)) {
            try {
                Intent intent = new Intent("com.popularapp.colorfilter.setting");
                intent.putExtra("command", 2);
                context.sendBroadcast(intent);
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK lets the activity start from a non-activity context such as a service
                // or receiver.
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = -1;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, which leaves -1 as the result.
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static void reportAlive(Context context) {
        try {
            long t = System.currentTimeMillis();
            // A missing timestamp defaults to 0, which is never the same day as now, so the first
            // call always reports.
            long lastTime = Prefs.getLong(context, "last_alive_time", 0L);
            if (!isSameDay(t, lastTime)) {
                Log.e("--report alive--", "--report alive--");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                EventTracker.getInstance().logEvent(context, "alive", simpleDateFormat.format(t), "");
                // The time is saved only after the event is logged, so an exception during logging
                // leaves it unsaved and the next call tries again.
                Prefs.putLong(context, "last_alive_time", t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        try {
            KeyguardManager kgMgr = (KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);

            // Failures in the service lookup fall through to false.
            if (kgMgr.inKeyguardRestrictedInputMode()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAlarmTime(Context context) {
        boolean show = true;
        try {
            // With the alarm disabled the result stays true; any exception makes it false.
            if (Prefs.getBoolean(context, "alarm_enable", false)) {
                DebugLog.getInstance().log(context, "BootReceiver checkAlarm");
                int sh = Prefs.getInt(context, "alarm_start_h", 22);
                int sm = Prefs.getInt(context, "alarm_start_m", 0);
                int eh = Prefs.getInt(context, "alarm_end_h", 7);
                int em = Prefs.getInt(context, "alarm_end_m", 0);

                long t = System.currentTimeMillis();
                // Both bounds take today's date with the stored hour and minute, so a window that
                // crosses midnight shows up as a start later than the end.
                Date start = new Date(t);
                start.setHours(sh);
                start.setMinutes(sm);
                start.setSeconds(0);
                Date end = new Date(t);
                end.setHours(eh);
                end.setMinutes(em);
                end.setSeconds(0);

                long st = start.getTime();
                long et = end.getTime();
                Log.e("----times--", st + "--" + et + "--" + t);

                // With the defaults 22:00 to 07:00, start is later than end, so the else branch
                // applies. At 23:30, now lies outside [end, start] and the result is true; at
                // 12:00 it lies inside and the result is false. Bounds are inclusive in both
                // branches.
                if (st <= et) {
                    if (st <= t && t <= et) {
                        show = true;
                    } else {
                        show = false;
                    }
                } else {
                    if (et <= t && t <= st) {
                        show = false;
                    } else {
                        show = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            show = false;
        }
        return show;
    }

    public static boolean isSamsungFlagship() {
        String m = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        // Matches only when the lowercased manufacturer equals the expected name and the
        // lowercased model contains one of three prefixes.
        return TextUtils.equals(m, "samsung") && (model.contains("sm-g950") || model
                .contains("sm-g955") || model.contains("sm-n950"));
    }

    public static void clearServerConfig(Context context) {
        SharedPreferences prefs;
        try {
            prefs = context.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE);
        } catch (NullPointerException e) {
            e.printStackTrace();
            prefs = context.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            try {
                // apply writes asynchronously; failures are printed rather than rethrown.
                prefs.edit().clear().apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
