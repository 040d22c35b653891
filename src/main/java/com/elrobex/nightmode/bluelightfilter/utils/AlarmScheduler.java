/*
 * Turns a saved hour and minute into a one-shot exact wakeup alarm, or cancels it. Both overloads
 * rebuild the same PendingIntent from the type. So a cancel matches what a set registered, and a
 * new set replaces the old alarm of that type.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elrobex.nightmode.bluelightfilter.receiver.ReminderReceiver;

import java.util.Calendar;

/**
 * Daily schedule alarms. Each type has its own request code, so the start and end alarms are set
 * and cancelled apart. They fire the same broadcast as AppUtils.sendReminderBroadcast.
 */
public class AlarmScheduler {
    public static final int TYPE_START = 1;
    public static final int TYPE_END = 2;

    private static PendingIntent getPendingIntent(Context context, int type) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("com.elrobex.nightmode.bluelightfilter.reminder.cycle");
        intent.putExtra("type", type);
        // The type is both the request code and an extra; FLAG_UPDATE_CURRENT keeps one
        // PendingIntent per type and refreshes its extras.
        return PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels the alarm of this type.
     */
    public static void scheduleAlarm(Context context, int type) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(context, type));
    }

    /**
     * Sets the alarm of this type for the next h:m, today if still ahead, else tomorrow.
     */
    public static void scheduleAlarm(Context context, int type, int h, int m) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // An exact match with now counts as past and moves to the next day. At 23:10, a 22:00
        // start and a 07:00 end both land on tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // Adding to DAY_OF_MONTH rolls over month and year ends, so the 31st becomes the 1st
            // of the next month.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExact fires once and nothing here repeats it, so each following day needs another
        // scheduleAlarm call.
        am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getPendingIntent(context, type));
    }
}
