/*
 * Keeps the filter's daily schedule in step and watches the filter's state from the background.
 * One receiver takes screen, power, battery, time-tick and app actions; time ticks and screen-on
 * events compare the clock with the stored start and end times and send reminder broadcasts for
 * ReminderReceiver. A Timer feeds the handler, which broadcasts FILTER_DEAD; that broadcast comes
 * back to this service's receiver and sets AppState.enabled. The alarm times are cached in fields
 * by onStartCommand and UPDATE_TIMER; until then they are -1 and the time-tick path does nothing.
 */
package com.elrobex.nightmode.bluelightfilter.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.AppState;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.utils.AlarmScheduler;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;
import com.elrobex.nightmode.bluelightfilter.utils.DebugLog;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HelperService extends Service {

    /**
     * Non-null only from bindService until the first connection; the connection then unbinds and
     * clears it.
     */
    private NotificationConnection notificationConnection;
    private int notificationId = 5812;

    /**
     * Message codes for the handler below; the start and end messages send reminders with from=2,
     * and the check message broadcasts FILTER_DEAD.
     */
    private final int startMessage = 0;
    private final int endMessage = 1;
    private final int checkStatusMessage = 2;

    /**
     * The handler uses the looper of the thread that builds the service, so delayed reminders and
     * Timer-driven checks run there rather than on the Timer thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case startMessage:
                    DebugLog.getInstance().log(HelperService.this, "HelperService START_FILTER");
                    EventTracker.getInstance().logEvent(HelperService.this, "HelperService",
                            "定时-handler", "start");
                    AppUtils.sendReminderBroadcast(HelperService.this, AlarmScheduler.TYPE_START, 2);
                    break;
                case endMessage:
                    DebugLog.getInstance().log(HelperService.this, "HelperService END_FILTER");
                    EventTracker.getInstance().logEvent(HelperService.this, "HelperService",
                            "定时-handler", "end");
                    AppUtils.sendReminderBroadcast(HelperService.this, AlarmScheduler.TYPE_END, 2);
                    break;
                case checkStatusMessage:
                    DebugLog.getInstance().log(HelperService.this, "HelperService CHECK_STATUS");
                    try {
                        EventTracker.getInstance().logEvent(HelperService.this, "FilterHelper",
                                "checkAd", "handler");
                        notifyFilterDead();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Handler idleHandler = new Handler();
    private boolean running = false;
    /**
     * -1 means the times are not loaded yet; the time-tick check is skipped until all four are
     * set.
     */
    private int alarmStartHour = -1;
    private int alarmStartMinute = -1;
    private int alarmEndHour = -1;
    private int alarmEndMinute = -1;

    /**
     * Set only by the STOP action; it blocks the per-minute save and the HELPER broadcasts in
     * onDestroy.
     */
    private boolean stopRequested = false;
    /**
     * Minimum gap between screen-on FILTER_DEAD broadcasts, also used as the Timer period;
     * onStartCommand replaces this 55-minute default with check_ad_interval.
     */
    private long checkInterval = 55 * 60 * 1000;

    /**
     * Both start at 0, so the first screen-on check and the first save after the service starts
     * always pass their time gates.
     */
    private long lastCheckTime = 0;
    private long lastSaveTime = 0;

    public HelperService() {

    }

    private Timer timer;

    /**
     * Does nothing while is_stop is set; any Throwable from startService is printed and ignored.
     */
    public static void start(Context context){
        try {
            boolean isStop = Prefs.getBoolean(context, "is_stop", false);
            if (!isStop){
                Intent intent = new Intent(context, HelperService.class);
                context.startService(intent);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    if (TextUtils.equals(action, "com.popularapp.colorfilter.service.UPDATE_TIMER")) {
                        DebugLog.getInstance().log(HelperService.this, "HelperService HELPER_UPDATE_TIMER_ACTION");
                        long current = System.currentTimeMillis();

                        // Reloading here lets a changed schedule apply without restarting the
                        // service.
                        alarmStartHour = Prefs.getInt(context, "alarm_start_h", 22);
                        alarmStartMinute = Prefs.getInt(context, "alarm_start_m", 0);
                        alarmEndHour = Prefs.getInt(context, "alarm_end_h", 7);
                        alarmEndMinute = Prefs.getInt(context, "alarm_end_m", 0);

                        // Both Dates are today's date with the stored hour and minute, so a time
                        // that has already passed today posts no message: at 23:00 with start
                        // 22:00 and end 07:00, neither message is posted.
                        Date startTime = new Date(current);
                        startTime.setHours(alarmStartHour);
                        startTime.setMinutes(alarmStartMinute);
                        startTime.setSeconds(0);

                        Date endTime = new Date(current);
                        endTime.setHours(alarmEndHour);
                        endTime.setMinutes(alarmEndMinute);
                        endTime.setSeconds(0);

                        long start = startTime.getTime();
                        long end = endTime.getTime();
                        if (start > current) {
                            // Removing the pending message first leaves at most one delayed start
                            // and one delayed end, however often UPDATE_TIMER arrives.
                            handler.removeMessages(startMessage);
                            Message message = Message.obtain();
                            message.what = startMessage;
                            long startDelayTime = start - current;
                            handler.sendMessageDelayed(message, startDelayTime);
                        }
                        if (end > current) {
                            handler.removeMessages(endMessage);
                            Message message = Message.obtain();
                            message.what = endMessage;
                            long endDelayTime = end - current;
                            handler.sendMessageDelayed(message, endDelayTime);
                        }
                    } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                        // Screen-on work runs on a new thread, so the preference reads and
                        // broadcasts stay off the receiver's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DebugLog.getInstance().log(HelperService.this, "HelperService SCREEN_ON");
                                    AppUtils.reportAlive(context);
                                    long current = System.currentTimeMillis();
                                    // Limits FILTER_DEAD broadcasts from screen-on events to one
                                    // per checkInterval.
                                    if ((current - lastCheckTime) > checkInterval) {
                                        lastCheckTime = current;
                                        notifyFilterDead();
                                    }
                                    // Defaults to 1, which skips the check; ReminderReceiver
                                    // writes 0 after every scheduled switch.
                                    int type = Prefs.getInt(context, "last_on_off_type", 1);
                                    if (type != 1) {
                                        boolean enable = Prefs.getBoolean(context, "alarm_enable", false);
                                        if (!enable) {
                                            return;
                                        }

                                        Date startTime = new Date(current);
                                        startTime.setHours(alarmStartHour);
                                        startTime.setMinutes(alarmStartMinute);
                                        startTime.setSeconds(0);

                                        Date endTime = new Date(current);
                                        endTime.setHours(alarmEndHour);
                                        endTime.setMinutes(alarmEndMinute);
                                        endTime.setSeconds(0);

                                        long start = startTime.getTime();
                                        long end = endTime.getTime();
                                        // start <= end is a window inside one day: with 09:00 to
                                        // 17:00, screen-on at 12:00 sends START and at 18:00 sends
                                        // END.
                                        if (start <= end) {
                                            if (start <= current && current <= end) {
                                                DebugLog.getInstance().log(HelperService.this, "HelperService SCREEN_ON 1");
                                                EventTracker.getInstance().logEvent(context, "HelperService",
                                                        "定时-screenon", "start");
                                                AppUtils.sendReminderBroadcast(HelperService.this, AlarmScheduler.TYPE_START, 3);
                                            } else {
                                                DebugLog.getInstance().log(HelperService.this, "HelperService SCREEN_ON 2");
                                                EventTracker.getInstance().logEvent(context, "HelperService",
                                                        "定时-screenon", "end");
                                                AppUtils.sendReminderBroadcast(HelperService.this, AlarmScheduler.TYPE_END, 3);
                                            }
                                        } else {
                                            // Here the window crosses midnight: with start 22:00
                                            // and end 07:00, 12:00 lies between end and start and
                                            // sends END, while 23:00 or 06:00 sends START.
                                            if (end <= current && current <= start) {
                                                DebugLog.getInstance().log(HelperService.this, "HelperService SCREEN_ON 3");
                                                EventTracker.getInstance().logEvent(context, "HelperService",
                                                        "定时-screenon", "end");
                                                AppUtils.sendReminderBroadcast(HelperService.this, AlarmScheduler.TYPE_END, 3);
                                            } else {
                                                DebugLog.getInstance().log(HelperService.this, "HelperService SCREEN_ON 4");
                                                EventTracker.getInstance().logEvent(context, "HelperService",
                                                        "定时-screenon", "start");
                                                AppUtils.sendReminderBroadcast(HelperService.this, AlarmScheduler.TYPE_START, 3);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (TextUtils.equals(Intent.ACTION_TIME_TICK, action)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // TIME_TICK arrives once a minute, so each reminder is sent once,
                                // during its matching minute, with from=1; if start and end are
                                // equal, both are sent in that minute.
                                if (alarmStartHour != -1 && alarmStartMinute != -1 && alarmEndHour != -1 && alarmEndMinute != -1) {
                                    long current = System.currentTimeMillis();
                                    Date currentDate = new Date(current);
                                    int hour = currentDate.getHours();
                                    int minute = currentDate.getMinutes();
                                    if (hour == alarmStartHour && minute == alarmStartMinute) {
                                        DebugLog.getInstance().log(HelperService.this, "HelperService ACTION_TIME_TICK 1");
                                        EventTracker.getInstance().logEvent(context, "HelperService", "定时",
                                                "start");
                                        AppUtils.sendReminderBroadcast(context, AlarmScheduler.TYPE_START, 1);
                                    }
                                    if (hour == alarmEndHour && minute == alarmEndMinute) {
                                        DebugLog.getInstance().log(HelperService.this, "HelperService ACTION_TIME_TICK 2");
                                        EventTracker.getInstance().logEvent(context, "HelperService", "定时",
                                                "end");
                                        AppUtils.sendReminderBroadcast(context, AlarmScheduler.TYPE_END, 1);
                                    }
                                }
                            }
                        }).start();
                    } else if (TextUtils.equals("com.popularapp.colorfilter.service.FILTER_DEAD", action)) {
                        DebugLog.getInstance().log(HelperService.this, "HelperService FILTER_DEAD_ACTION");
                        // A FILTER_DEAD received with the screen on clears AppState.enabled, which
                        // stops the per-minute save and the ensureRunning call in onCreate; with
                        // the screen off it sets it.
                        boolean isScreenOn = AppUtils.isScreenOn(context);
                        if (isScreenOn) {
                            EventTracker.getInstance().logEvent(context,
                                    "HelperService", "FILTER_DEAD_ACTION", "screen on");
                            AppState.getInstance().enabled = false;
                        } else {
                            EventTracker.getInstance().logEvent(context,
                                    "HelperService", "FILTER_DEAD_ACTION", "screen off");
                            AppState.getInstance().enabled = true;
                        }
                    } else if (TextUtils.equals("com.popularapp.colorfilter.service.STOP", action)) {
                        DebugLog.getInstance().log(HelperService.this, "HelperService STOP_ACTION");
                        Log.e("--helper service--", "stop");
                        // Set before the process is killed, so nothing after this point runs in
                        // this process.
                        stopRequested = true;

                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after every broadcast, including actions with no branch above such as screen
            // off or battery changes, so any event can trigger the save at most once a minute.
            long current = System.currentTimeMillis();
            if ((current - lastSaveTime) > (60 * 1000)) {
                lastSaveTime = current;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The save is skipped once a stop was requested, the filter was marked
                        // disabled, or is_stop is set.
                        if (stopRequested || !AppState.getInstance().enabled
                                || Prefs.getBoolean(HelperService.this, "is_stop", false)) {
                            return;
                        }
                        DebugLog.getInstance().log(HelperService.this, "HelperService save filter");
                        ServiceChecker.saveFilterState(context, true);
                    }
                }).start();
            }
        }
    };

    private void registerEventReceiver() {
        IntentFilter filter = new IntentFilter();
        // Maximum priority puts this receiver first among receivers of ordered broadcasts for
        // these actions.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.popularapp.colorfilter.service.HELPER_KILLER");
        filter.addAction("com.popularapp.colorfilter.service.UPDATE_TIMER");
        filter.addAction("com.popularapp.colorfilter.service.FILTER_DEAD");
        filter.addAction("com.popularapp.colorfilter.service.STOP");
        // As in FilterService: not exported from Android 13, guarded by the app's permission before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, filter, getPackageName() + ".permission.COMMAND", null);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.getInstance().log(this, "HelperService onStartCommand");
        // The helper notification service is bound only below API 25.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
        {
            try {
                if (notificationConnection == null) {
                    notificationConnection = new NotificationConnection();
                }
                bindService(new Intent(this, HelperNotificationKillerService.class),
                        notificationConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        alarmStartHour = Prefs.getInt(this, "alarm_start_h", 22);
        alarmStartMinute = Prefs.getInt(this, "alarm_start_m", 0);
        alarmEndHour = Prefs.getInt(this, "alarm_end_h", 7);
        alarmEndMinute = Prefs.getInt(this, "alarm_end_m", 0);

        // Minutes become milliseconds, so the default 30 gives 1,800,000; the product is computed
        // in int before widening, so it stays correct only up to 35791 minutes.
        checkInterval = Prefs.getInt(this, "check_ad_interval", 30) * 60 * 1000;
        try {
            // A cancelled Timer cannot be reused, so each start replaces it and repeated starts
            // leave one running schedule.
            if (timer == null){
                timer = new Timer();
            } else {
                timer.cancel();
                timer = new Timer();
            }
            // The first check comes one interval after the start, then one every interval.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(checkStatusMessage);
                }
            }, checkInterval, checkInterval);
        } catch (Exception e){
            e.printStackTrace();
        }
        // START_STICKY has the system restart the service after it is killed; the intent may then
        // be null, which this method never reads.
        return START_STICKY;
    }


    /**
     * A bare notification with only the small icon, shown for the shared foreground id.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        return builder.build();
    }

    @Override
    public void onCreate() {
        DebugLog.getInstance().log(this, "HelperService onCreate");
        super.onCreate();
        // The receiver is registered before the early return, so events arrive even when
        // ensureRunning is skipped.
        registerEventReceiver();

        if (stopRequested || !AppState.getInstance().enabled
                || Prefs.getBoolean(HelperService.this, "is_stop", false)) {
            return;
        }
        ServiceChecker.ensureRunning(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.getInstance().log(this, "HelperService onDestroy");
        // HELPER and HELPER_DEAD go out only when the service was not stopped on purpose.
        if (!stopRequested && !Prefs.getBoolean(HelperService.this, "is_stop", false)) {
            Intent intent = new Intent("com.popularapp.colorfilter.service.HELPER");
            sendBroadcast(intent);

            Intent deadIntent = new Intent("com.popularapp.colorfilter.service.HELPER_DEAD");
            sendBroadcast(deadIntent);
        }

            try {
                if (eventReceiver != null) {
                    unregisterReceiver(eventReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (timer != null) {
            timer.cancel();
        }
        // Drops pending start, end and check messages so none of them run after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void notifyFilterDead() {
        // Picked up by this service's own receiver as well as by any other listener for the
        // action.
        Intent intent = new Intent("com.popularapp.colorfilter.service.FILTER_DEAD");
        sendBroadcast(intent);
    }

    /**
     * Used once per bind: on connect it does its work, unbinds and clears the field, so the next
     * onStartCommand creates a fresh connection.
     */
    class NotificationConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            try
            {
                // Both services go foreground with the same id; stopping the bound one removes the shared notification.
                startForeground(notificationId, buildNotification());
                HelperNotificationKillerService killerService = ((HelperNotificationKillerService.LocalBinder) iBinder).getService();
                killerService.startForeground(notificationId, buildNotification());
                killerService.stopForeground(true);
                unbindService(notificationConnection);
                notificationConnection = null;
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    }
}
