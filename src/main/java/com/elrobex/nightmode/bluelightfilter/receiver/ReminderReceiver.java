/*
 * Turns the filter service on or off when a scheduled reminder arrives, then schedules that
 * reminder's alarm again. Only the cycle action is handled, and only while alarm_enable is set. A
 * TYPE_START reminder starts FilterService with command 3 if filter_on is false or the service is
 * not running, then sets filter_on. A TYPE_END reminder sends command 2 only if filter_on was
 * true, and clears the flag. Afterwards last_on_off_type is reset to 0 and the alarm for the same
 * type is scheduled from the stored time.
 */
package com.elrobex.nightmode.bluelightfilter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.service.FilterService;
import com.elrobex.nightmode.bluelightfilter.service.ServiceChecker;
import com.elrobex.nightmode.bluelightfilter.utils.AlarmScheduler;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("reminder", "receive reminder");
        if (intent.getAction().equals("com.elrobex.nightmode.bluelightfilter.reminder.cycle")) {
            boolean alarmEnabled = Prefs.getBoolean(context, "alarm_enable", false);
            if (!alarmEnabled) {
                return;
            }
            // "from" only labels the logged event: HelperService sends 1 from a time tick, 2 from
            // its handler and 3 from a screen-on check.
            int type = intent.getIntExtra("type", 0);
            int from = intent.getIntExtra("from", 0);
            Log.e("reminder", "reminder type:" + type);
            // Read once before any write; a missing flag counts as on.
            boolean hasOpen = Prefs.getBoolean(context, "filter_on", true);
            if (type == AlarmScheduler.TYPE_START) {
                EventTracker.getInstance().logEvent(context, "ReminderReceiver", "定时-请求打开蓝光", "");

                boolean isServiceRunning = ServiceChecker.
                        isServiceRunning(context, "com.elrobex.nightmode.bluelightfilter.service.FilterService");
                EventTracker.getInstance().logEvent(context, "ReminderReceiver",
                        "打开蓝光-hasOpen-isRunning", hasOpen + " " + isServiceRunning);
                // A running filter is started again only when the flag says off, and a filter
                // whose service has died is restarted even when the flag says on.
                if (!hasOpen || !isServiceRunning) {
                    EventTracker.getInstance().logEvent(context, "ReminderReceiver_on_type", "打开蓝光:" + from, "");
                    startFilterService(context);
                }
                // Set even when no start was needed, so the flag always reads on after a start
                // reminder.
                Prefs.putBoolean(context, "filter_on", true);
            }
            if (type == AlarmScheduler.TYPE_END) {
                // If filter_on is already false, no stop command is sent at all.
                if (hasOpen) {
                    try {
                        EventTracker.getInstance().logEvent(context, "ReminderReceiver_off_type", "关闭蓝光:" + from, "");
                        try {
                            Intent stopIntent = new Intent(context, FilterService.class);
                            // The flag is cleared before the command is sent, so it reads off even
                            // if startService throws.
                            Prefs.putBoolean(context, "filter_on", false);
                            stopIntent.putExtra("command", 2);
                            context.startService(stopIntent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // 0 marks the last switch as scheduled; HelperService's screen-on check acts only
            // while this value is not 1.
            Prefs.putInt(context, "last_on_off_type", 0);
            // For a type that is neither start nor end, hour and minute stay 0.
            int hour = 0;
            int minute = 0;
            if (type == AlarmScheduler.TYPE_START) {
                hour = Prefs.getInt(context, "alarm_start_h", 22);
                minute = Prefs.getInt(context, "alarm_start_m", 0);
            }
            if (type == AlarmScheduler.TYPE_END) {
                hour = Prefs.getInt(context, "alarm_end_h", 7);
                minute = Prefs.getInt(context, "alarm_end_m", 0);
            }

            AlarmScheduler.scheduleAlarm(context, type);
            // Both overloads run for the same type; the second gets the stored time, which
            // defaults to 22:00 for start and 07:00 for end.
            AlarmScheduler.scheduleAlarm(context, type, hour, minute);
        }
    }

    /**
     * Sends command 3 to FilterService; any Throwable from startService is printed and ignored.
     */
    private void startFilterService(Context context) {
        try {
            Intent intentService = new Intent(context, FilterService.class);
            intentService.putExtra("command", 3);
            context.startService(intentService);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
