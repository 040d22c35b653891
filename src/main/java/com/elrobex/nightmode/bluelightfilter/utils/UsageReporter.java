/*
 * Logs two tracking events for a filter on/off action: the local hour of the given time, and the
 * source position name joined with an on label when type is 1 or an off label otherwise.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UsageReporter {

    public static void reportUsage(Context c, int type, long t, int source) {
        // Two-digit 24-hour format in the device zone, so 21:45 gives "21" and 09:05 gives "09".
        SimpleDateFormat s = new SimpleDateFormat("HH", Locale.ENGLISH);
        String time = s.format(new Date(t));
        EventTracker.getInstance().logEvent(c, "用户开关时间", time, "");
        EventTracker.getInstance().logEvent(c, "用户开关位置", getPositionName(source) + "-" + (type == 1 ? "USAGE_ON" : "USAGE_OFF"), "");

        String usage = type + "_" + time + "_" + source + ",";
    }

    private static String getPositionName(int source) {
        switch (source) {
            case 0:
                return "POS_SPLASH";
            case 1:
                return "POS_NOTIF";
            case 2:
                return "POS_INDEX";
            case 3:
                return "POS_NAV";

            default:
                break;
        }
        // Any source outside 0 to 3 gives an empty name, so the logged label starts with "-".
        return "";
    }

}
