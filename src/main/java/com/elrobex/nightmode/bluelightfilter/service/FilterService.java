/*
 * Keeps a full-screen tinted overlay view attached to the window manager, and posts a foreground
 * notification with filter, flashlight, ringer and settings buttons. Commands arrive two ways: as
 * the "command" extra of startService intents handled in onStartCommand, and as broadcasts handled
 * by commandReceiver, which also reacts to screen on/off and a stop action. Shared preferences
 * carry most state between these paths, chiefly "filter_on", "always_show_notif", "filter_pause"
 * and the colour settings, beside the static flashLightOn flag and the pause countdown fields.
 * Overlay colours come from getMyColor and getDimColor, which clamp the stored temperature,
 * capacity and dim values before building ARGB ints. onDestroy broadcasts revival intents when the
 * filter or notification should persist and no stop was requested.
 */
package com.elrobex.nightmode.bluelightfilter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.AppState;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.c.RemoteConfig;
import com.elrobex.nightmode.bluelightfilter.myview.FilterView;
import com.elrobex.nightmode.bluelightfilter.ui.AlertDialogActivity;
import com.elrobex.nightmode.bluelightfilter.ui.FlashActivity;
import com.elrobex.nightmode.bluelightfilter.ui.MainActivity;
import com.elrobex.nightmode.bluelightfilter.ui.TransparentActivity;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;
import com.elrobex.nightmode.bluelightfilter.utils.DebugLog;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;
import com.elrobex.nightmode.bluelightfilter.utils.LanguageUtils;
import com.elrobex.nightmode.bluelightfilter.utils.OverlayPermission;
import com.elrobex.nightmode.bluelightfilter.utils.ProcessMonitor;
import com.elrobex.nightmode.bluelightfilter.utils.RingerModeHelper;
import com.elrobex.nightmode.bluelightfilter.utils.UsageReporter;
import com.cylalor.blfhelper.NativeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FilterService extends Service {
    /**
     * Created lazily by showFilter and then reused, since hideFilter detaches it but never clears
     * the field; commands 6 and 7 treat null as "overlay never shown" and stop the service.
     */
    private FilterView filterView;
    public static boolean serviceRunning = false;
    public static boolean sessionActive = false;
    /**
     * Static so it outlives this instance; the notification reads it to choose the flashlight icon
     * and embeds it in the button's intent, and command 12 overwrites it from that intent.
     */
    public static boolean flashLightOn = false;
    /**
     * Non-null only while a monitor task is running, and only below Android N, where start and
     * stop actually act.
     */
    private ProcessMonitor processMonitor;
    /**
     * Used as the foreground notification id in FilterConnection, unlike the fixed id used in
     * showNotification and hideNotification.
     */
    private final int pid = Process.myPid();
    private FilterConnection connection;
    /**
     * Fires PauseTask every second during a pause; set back to null when the pause ends.
     */
    private Timer pauseTimer;
    private final int pause_sec = 60;
    /**
     * Seconds left in the pause; reset to pause_sec (60) whenever the pause ends or is cancelled.
     */
    private int pause_remains = pause_sec;
    private boolean unreadFlag = true;
    /**
     * Read in onCreate and refreshed on every notification build; command 15 hands it to
     * RingerModeHelper as the current mode to switch from.
     */
    private int ringerMode;
    /**
     * These match AudioManager's RINGER_MODE_SILENT (0) and RINGER_MODE_VIBRATE (1).
     */
    private final int MODE_SILENT = 0;
    private final int MODE_VIBRATE = 1;
    /**
     * Set when the service ends on purpose; onDestroy sends its revival broadcasts only while this
     * is false.
     */
    private boolean stopRequested = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service is only ever started, never bound.
        return null;
    }

    /**
     * Handles the in-app command broadcasts and screen events; named actions are checked first,
     * and every other intent falls through to the "command" extra.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // The process ends here, so onDestroy never runs and "normal_dead" stays false, which
            // the next onCreate reports as a kill.
            if (TextUtils.equals(action, "com.popularapp.colorfilter.service.STOP")) {
                DebugLog.getInstance().log(FilterService.this, "FilterService STOP_ACTION");
                Log.e("--filter service--", "stop");
                stopRequested = true;
                Process.killProcess(Process.myPid());
                System.exit(0);
                return;
            }
            // Screen on restarts the process monitor only while the filter is on; screen off
            // always stops it.
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                DebugLog.getInstance().log(FilterService.this, "FilterService ACTION_SCREEN_ON");
                if (AppUtils.isFilterOn(context)) {
                    startProcessMonitor();
                }
                return;
            }
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                DebugLog.getInstance().log(FilterService.this, "FilterService ACTION_SCREEN_OFF");
                stopProcessMonitor();
                return;
            }

            // A missing extra gives 0, which matches no case, so such intents are ignored.
            int command = intent.getIntExtra("command", 0);
            switch (command) {
                // Logged as the pause broadcast; startPauseTimer replaces any running timer, so
                // repeated pauses restart the countdown from its current value.
                case 9:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_PAUSE_BROAD");
                    startPauseTimer();
                    break;
                // stopPauseTimer resets the countdown and re-sends command 3 when the filter is
                // on; the broadcast then tells setting listeners the countdown is at 0.
                case 10:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_PAUSE_RESUME_BROAD");
                    stopPauseTimer();
                    Intent countdownIntent = new Intent("com.popularapp.colorfilter.setting");
                    countdownIntent.putExtra("command", 8);
                    countdownIntent.putExtra("data", 0);
                    sendBroadcast(countdownIntent);
                    break;
                // Toggles the flashlight: "data" holds the state when the sender was built, and
                // turnLed gets its negation, so data false turns the light on. The notification
                // button sends from_activity false and no has_permission, so taps from there open
                // the permission dialog.
                case 12:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_CHANGE_LIGHT_STATUS");
                    updateUnreadState();
                    boolean hasPermission = intent.getBooleanExtra("has_permission", false);
                    boolean fromActivity = intent.getBooleanExtra("from_activity", false);
                    FilterService.flashLightOn = intent.getBooleanExtra("data", FilterService.flashLightOn);
                    EventTracker.getInstance().track(FilterService.this,
                            "com.elrobex.nightmode.bluelightfilter.service.FilterService", "开关手电筒",
                            (!FilterService.flashLightOn) + "");
                    if (hasPermission || fromActivity) {
                        turnLed(!FilterService.flashLightOn, fromActivity);
                        // The notification is cancelled and rebuilt so the flashlight icon matches
                        // the new flashLightOn value.
                        hideNotification();
                        showNotification();
                    } else {
                        showCameraPermissionDialog(fromActivity);
                    }
                    break;
                // Unlike command 10 this only clears the timer, counter and "filter_pause"; it
                // neither re-sends command 3 nor broadcasts the countdown.
                case 20:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_CANCLE_PAUSE");
                    if (pauseTimer != null) {
                        pauseTimer.cancel();
                        pauseTimer = null;
                    }
                    pause_remains = pause_sec;
                    Prefs.putBoolean(getContext(), "filter_pause", false);
                    break;
                // Passing -1 makes both colour methods read the stored capacity and dim from
                // preferences.
                case 5:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_ADJUST_COLOR");
                    if (filterView != null) {
                        filterView.setFilterColor(getMyColor(-1));
                        filterView.setDimColor(getDimColor(-1));
                    }
                    break;
                // An absent extra leaves -1, which means "use the stored value"; present values
                // apply only to the view and are not saved. Example: data=50 with no dim_data
                // gives capacity 50 and the stored dim.
                case 4:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_ADJUST_CAPACITY");
                    if (filterView != null) {
                        int capacity = -1;
                        if (intent.hasExtra("data")) {
                            capacity = intent.getIntExtra("data", 0);
                        }
                        int dim = -1;
                        if (intent.hasExtra("dim_data")) {
                            dim = intent.getIntExtra("dim_data", 0);
                        }
                        filterView.setFilterColor(getMyColor(capacity));
                        filterView.setDimColor(getDimColor(dim));
                    }
                    break;
                // Switches starting from the cached ringerMode; the notification itself is
                // refreshed later by ringerReceiver when the system reports the change.
                case 15:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_RINGER_MODE");
                    updateUnreadState();
                    EventTracker.getInstance().track(FilterService.this,
                            "com.elrobex.nightmode.bluelightfilter.service.FilterService", "切换情景模式", "");
                    RingerModeHelper.modeIndex = ringerMode;
                    RingerModeHelper.switchRingerMode(FilterService.this);
                    break;
                // Stops the whole service when neither the filter nor the always-shown
                // notification is wanted; otherwise reapplies the saved language before rebuilding
                // the notification so its strings match.
                case 11:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_REFRESH_NOTIFICATION");
                    boolean filter_on2 = Prefs.getBoolean(getContext(), "filter_on", false);
                    boolean always_show2 = Prefs.getBoolean(getContext(), "always_show_notif", true);
                    if (!filter_on2 && !always_show2) {
                        stopService();
                    } else {
                        LanguageUtils.setLanguage(FilterService.this, Prefs.getInt(FilterService.this, "language_index", -1));
                        hideNotification();
                        showNotification();
                    }
                    break;
                // Same refresh as command 11, except it never stops the service.
                case 16:
                    DebugLog.getInstance().log(FilterService.this, "FilterService COMMAND_REFRESH_WITHOUT_UNREAD");
                    boolean filter_on3 = Prefs.getBoolean(getContext(), "filter_on", false);
                    boolean always_show3 = Prefs.getBoolean(getContext(), "always_show_notif", true);
                    if (filter_on3 || always_show3) {
                        LanguageUtils.setLanguage(FilterService.this, Prefs.getInt(FilterService.this, "language_index", -1));
                        hideNotification();
                        showNotification();
                    }
                    break;
                case 23:
                    // re-attach the overlay when the permitted window type has changed
                    if (AppUtils.isFilterOn(FilterService.this)) {
                        int overlayWindowType = OverlayPermission.getOverlayWindowType(FilterService.this);
                        // overlayType holds the window type used when the overlay was last added
                        // by showFilter.
                        if (overlayType != overlayWindowType) {
                            hideFilter();
                            showFilter();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Rebuilds the notification on every ringer change; buildLockedNotification rereads the mode,
     * so the sound button follows changes made outside the app too.
     */
    private BroadcastReceiver ringerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                DebugLog.getInstance().log(FilterService.this, "FilterService RINGER_MODE_CHANGED_ACTION");
                showNotification();
            }
        }
    };
    /**
     * Sets stopRequested and clears "filter_on" before stopSelf, so onDestroy skips its revival
     * broadcasts.
     */
    private void stopService() {
        DebugLog.getInstance().log(this, "FilterService stopService");
        stopRequested = true;
        Prefs.putBoolean(FilterService.this, "filter_on", false);
        stopSelf();
    }

    /**
     * On any event registered in registerHelperReceiver, restarts HelperService when it is not
     * running.
     */
    private BroadcastReceiver helperReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ServiceChecker.isServiceRunning(context, "com.elrobex.nightmode.bluelightfilter.service.HelperService")) {
                DebugLog.getInstance().log(FilterService.this, "FilterService helperRreceiver");
                EventTracker.getInstance().track(FilterService.this, "拉起Helperservice", "", "");
                HelperService.start(context);
            }
        }
    };
    /**
     * Registered at the highest priority; a registration failure is only logged.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver runs once right after
     * registering.
     */
    private void registerHelperReceiver() {
        DebugLog.getInstance().log(this, "FilterService regHelperReceiver");
        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.popularapp.colorfilter.service.HELPER_DEAD");
        try {
            registerReceiver(helperReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so a new one is always created; the
     * task runs at once and then every 1000 ms.
     */
    private void startPauseTimer() {
        DebugLog.getInstance().log(this, "FilterService startPauseTimer");
        if (pauseTimer == null) {
            pauseTimer = new Timer();
        } else {
            pauseTimer.cancel();
            pauseTimer = new Timer();
        }
        pauseTimer.schedule(new PauseTask(), 0, 1000);
    }

    /**
     * Ends a pause: drops the timer, resets the counter to 60, clears "filter_pause" and, if the
     * filter is still on, sends command 3 to onStartCommand to re-add the overlay.
     */
    private void stopPauseTimer() {
        DebugLog.getInstance().log(this, "FilterService stopPauseTimer");
        if (pauseTimer != null) {
            pauseTimer.cancel();
            pauseTimer = null;
        }
        pause_remains = pause_sec;
        Prefs.putBoolean(FilterService.this, "filter_pause", false);
        if (AppUtils.isFilterOn(FilterService.this)) {
            try {
                Intent filterIntent = new Intent(FilterService.this, FilterService.class);
                filterIntent.putExtra("command", 3);
                startService(filterIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the Timer thread. Starting from 60, the first 60 ticks broadcast 59 down to 0; the
     * next tick makes -1 and ends the pause, about 60 seconds after it began.
     */
    class PauseTask extends TimerTask {

        @Override
        public void run() {
            DebugLog.getInstance().log(FilterService.this, "FilterService PauseTask");
            pause_remains--;
            if (pause_remains == -1) {
                stopPauseTimer();
            } else {
                Log.e("--timertask--", pause_remains + "--");
                Intent in = new Intent("com.popularapp.colorfilter.setting");
                in.putExtra("command", 8);
                in.putExtra("data", pause_remains);
                FilterService.this.sendBroadcast(in);
            }
        }
    }

    /**
     * Builds the overlay ARGB colour from the stored colour temperature and a capacity of 0 to 80.
     * A stored 4000 is rewritten as 3200. Temperatures 3200, 500 and 3300 come from
     * getSpecialColor with the capacity; 200 uses NativeUtil's RGB with boosted alpha; others use
     * getColorByCt with alpha capacity*255/100.
     */
    private int getMyColor(int capacity) {
        DebugLog.getInstance().log(this, "FilterService getMyColor");
        int myColor;
        int ct = Prefs.getInt(getContext(), "current_ct", 3200);
        if (ct == 4000) {
            ct = 3200;
            Prefs.putInt(getContext(), "current_ct", 3200);
        }
        // -1 means "read the stored capacity"; any other value is used as given, then clamped to
        // 0..80.
        if (capacity == -1) {
            capacity = Prefs.getInt(getContext(), "filter_capacity", Prefs.defaultFilterCapacity);
        }
        if (capacity > 80) {
            capacity = 80;
        }
        if (capacity < 0) {
            capacity = 0;
        }

        if (ct == 200) {
            myColor = NativeUtil.getColor(ct);
            // Alpha is capacity*1.1125*2.55, truncated: capacity 80 gives 89.0*2.55 = 226.95, so
            // 226.
            myColor = Color.argb((int) (capacity * 1.1125f * 255.0f / 100),
                    Color.red(myColor), Color.green(myColor), Color.blue(myColor));
        } else if (ct == 3200) {
            myColor = getSpecialColor(capacity, 6);
        } else if (ct == 500) {
            myColor = getSpecialColor(capacity, 7);
        } else if (ct == 3300) {
            myColor = getSpecialColor(capacity, 8);
        } else {
            myColor = getColorByCt(ct);
            // The table colour's own alpha is replaced: capacity 80 gives 204, capacity 50 gives
            // 127.5, truncated to 127.
            myColor = Color.argb((int) (capacity * 255.0f / 100),
                    Color.red(myColor), Color.green(myColor), Color.blue(myColor));
            Log.e("--color--" + ct, "--" + myColor);
        }
        return myColor;
    }

    /**
     * Expects a four-element array in alpha, red, green, blue order; any other result gives 0, a
     * fully transparent colour, and records a tracking event.
     */
    public int getSpecialColor(int alpha, int type) {
        int color = 0;
        int[] argb = NativeUtil.getSpecilColor(alpha, type);
        if (argb != null && argb.length == 4) {
            color = Color.argb(argb[0], argb[1], argb[2], argb[3]);
        } else {
            EventTracker.getInstance().track(this, "SO解析失败2", "", "");
        }
        return color;
    }

    /**
     * Same array contract and fallback to transparent 0 as getSpecialColor, looked up by colour
     * temperature.
     */
    public int getColorByCt(int ct) {
        int color = 0;
        int[] argb = NativeUtil.getColorByCt(ct);
        if (argb != null && argb.length == 4) {
            color = Color.argb(argb[0], argb[1], argb[2], argb[3]);
        } else {
            EventTracker.getInstance().track(this, "SO解析失败3", "", "");
        }
        return color;
    }

    /**
     * Returns black with alpha from the dim percentage: -1 reads the stored value (default 0), the
     * range is clamped to 0..75, and temperature 200 scales it by 0.4. Example: dim 75 gives alpha
     * 191; with temperature 200 it becomes 30, so alpha 76.
     */
    private int getDimColor(int dim) {
        DebugLog.getInstance().log(this, "FilterService getDim");
        if (dim == -1) {
            dim = Prefs.getInt(getContext(), "dim", 0);
        }
        if (dim > 75) {
            dim = 75;
        }
        if (dim < 0) {
            dim = 0;
        }
        int ct = Prefs.getInt(getContext(), "current_ct", 3200);
        if (ct == 200) {
            dim = (int) (dim * 0.4f);
        }
        return Color.argb((int) (dim * 255.0f / 100), 0, 0, 0);
    }

    /**
     * Applies the saved language first so later strings use it, then registers the three receivers
     * and reads the ringer mode for the notification.
     */
    @Override
    public void onCreate() {
        DebugLog.getInstance().log(this, "FilterService onCreate");
        try {
            LanguageUtils.setLanguage(this, Prefs.getInt(this, "language_index", -1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction("com.popularapp.colorfilter.service.color");
            commandFilter.addAction("com.popularapp.colorfilter.service.STOP");
            commandFilter.addAction(Intent.ACTION_SCREEN_ON);
            commandFilter.addAction(Intent.ACTION_SCREEN_OFF);
            commandFilter.addAction(Intent.ACTION_USER_PRESENT);
            // Android 13+ requires an explicit export flag for this receiver. Before that, only
            // senders holding the app's signature permission reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(commandReceiver, commandFilter, getPackageName() + ".permission.COMMAND", null);
            }
            IntentFilter ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            registerReceiver(ringerReceiver, ringerFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerHelperReceiver();
        Log.e("service", "onCreate");
        super.onCreate();
        ringerMode = RingerModeHelper.getRingerMode(FilterService.this);
        // "normal_dead" is set true only in onDestroy and false here, so a false value means the
        // previous instance ended without onDestroy; that case is tracked with device model,
        // release and app version.
        boolean normal_dead = Prefs.getBoolean(this, "normal_dead", true);
        Prefs.putBoolean(this, "normal_dead", false);
        if (!normal_dead) {
            EventTracker.getInstance().track(this, "killed",
                    Build.MODEL,
                    Build.VERSION.RELEASE + "-" + AppUtils.getAppVersionCode(this));
        }
    }

    /**
     * With START_STICKY the system may restart the service with a null intent; that case stops the
     * service. Every path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.getInstance().log(this, "FilterService onStartCommand");
        Log.e("service", "onStartCommand");
        if (intent == null) {
            Log.e("service", "onStartCommand--null");
            stopService();
        } else {
            int command = intent.getIntExtra("command", 0);
            Log.e("service", "command:" + command);
            switch (command) {
                // Logged as stop: the overlay is always removed, but the service stays alive with
                // its notification when "always_show_notif" is set; both ways set "filter_on"
                // false and tell setting listeners.
                case 2:
                    DebugLog.getInstance().log(this, "FilterService COMMAND_STOP");
                    boolean always_show_notif = Prefs.getBoolean(getContext(), "always_show_notif", true);
                    if (always_show_notif) {
                        hideFilter();
                        showNotification();
                    } else {
                        hideFilter();
                        stopService();
                    }
                    stopProcessMonitor();
                    changeSettingSwitch(false);
                    break;
                // Logged as start: clears "is_stop", stores and broadcasts the on state before
                // adding the overlay, then starts the monitor when allowed.
                case 3:
                    DebugLog.getInstance().log(this, "FilterService COMMAND_START");
                    Prefs.putBoolean(this, "is_stop", false);
                    changeSettingSwitch(true);
                    showFilter();
                    AppState.getInstance().enabled = true;
                    startProcessMonitor();
                    break;
                // Toggle from the notification, deciding by the stored "filter_on". Turning on
                // proceeds only when requestOverlayPermission returns false, the same test
                // showFilter uses; the "on" event is tracked either way.
                case 1:
                    DebugLog.getInstance().log(this, "FilterService COMMAND_NOTIFICATION");
                    updateUnreadState();
                    Prefs.putInt(getContext(), "last_on_off_type", 1);
                    boolean filter_on = Prefs.getBoolean(getContext(), "filter_on", false);
                    if (!filter_on) {
                        if (!AppUtils.requestOverlayPermission(FilterService.this)) {
                            startProcessMonitor();
                            Prefs.putBoolean(getContext(), "filter_on", true);
                            showFilter();
                            changeSettingSwitch(true);
                            showWelcome(false);
                        }
                        EventTracker.getInstance().track(FilterService.this,
                                "com.elrobex.nightmode.bluelightfilter.service.FilterService", "点击通知栏蓝关开关", "开");
                    } else {
                        // Turning off keeps the service and its notification when
                        // "always_show_notif" is set; otherwise the countdown is reported as 0,
                        // any pause is ended and the service stops.
                        Prefs.putBoolean(getContext(), "filter_on", false);
                        boolean always_show = Prefs.getBoolean(getContext(), "always_show_notif", true);
                        if (always_show) {
                            hideFilter();
                            showNotification();
                            stopProcessMonitor();
                        } else {
                            Intent action = new Intent("com.popularapp.colorfilter.setting");
                            action.putExtra("command", 8);
                            action.putExtra("data", 0);
                            sendBroadcast(action);
                            stopPauseTimer();
                            stopService();
                        }
                        changeSettingSwitch(false);
                        EventTracker.getInstance().track(FilterService.this,
                                "com.elrobex.nightmode.bluelightfilter.service.FilterService", "点击通知栏蓝关开关", "关");
                    }
                    break;
                // Commands 7 and 6 show or cancel the notification; with no overlay ever created,
                // nothing keeps the service useful, so it stops.
                case 7:
                    DebugLog.getInstance().log(this, "FilterService COMMAND_SHOW_NOTIFICATION");
                    showNotification();
                    if (filterView == null) {
                        stopService();
                    }
                    break;
                case 6:
                    DebugLog.getInstance().log(this, "FilterService COMMAND_HIDE_NOTIFICATION");
                    hideNotification();
                    if (filterView == null) {
                        stopService();
                    }
                    break;
                // Removes the overlay but leaves "filter_on" and filterView unchanged, so command
                // 3 or a configuration change can bring it back.
                case 8:
                    DebugLog.getInstance().log(this, "FilterService COMMAND_PAUSE");
                    hideFilter();
                    break;
                // Sent by the notification's filter button. On the lock screen it re-sends command
                // 1 to itself to toggle directly; otherwise TransparentActivity is opened. The
                // usage report gets 0 when the filter was on before the tap and 1 when it was off.
                case 22:
                    DebugLog.getInstance().log(this, "FilterService COMMAND_NIGHT_MODE");
                    try {
                        boolean filter = Prefs.getBoolean(getContext(), "filter_on", false);
                        if (AppUtils.isKeyguardLocked(FilterService.this)) {
                            try {
                                Intent in = new Intent(FilterService.this, FilterService.class);
                                in.putExtra("command", 1);
                                startService(in);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent transparentIntent = new Intent(FilterService.this, TransparentActivity.class);
                            transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (!filter) {
                                EventTracker.getInstance().track(FilterService.this,
                                        "com.elrobex.nightmode.bluelightfilter.service.FilterService", "点击通知栏蓝关开关新", "开");
                            } else {
                                EventTracker.getInstance().track(FilterService.this,
                                        "com.elrobex.nightmode.bluelightfilter.service.FilterService", "点击通知栏蓝关开关新", "关");
                            }
                            startActivity(transparentIntent);
                        }
                        Prefs.putInt(FilterService.this, "last_on_off_type", 1);
                        // Closes the system dialogs, which collapses the notification shade after
                        // a tap.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        UsageReporter.reportUsage(FilterService.this, filter ? 0 : 1, System.currentTimeMillis(),
                                1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Sends command 18 or 19 to setting listeners; here it is only called with false, so 19.
     */
    private void showWelcome(boolean has_show) {
        DebugLog.getInstance().log(this, "FilterService showWelcome");
        Intent action = new Intent("com.popularapp.colorfilter.setting");
        if (has_show) {
            action.putExtra("command", 18);
        } else {
            action.putExtra("command", 19);
        }
        sendBroadcast(action);
    }

    /**
     * Stores "filter_on" and broadcasts command 3 for on or 2 for off, so setting listeners and
     * preferences stay in step.
     */
    private void changeSettingSwitch(boolean on) {
        DebugLog.getInstance().log(this, "FilterService changeSettingSwitch");
        Prefs.putBoolean(getContext(), "filter_on", on);
        Intent action = new Intent("com.popularapp.colorfilter.setting");
        if (on) {
            action.putExtra("command", 3);
        } else {
            action.putExtra("command", 2);
        }
        sendBroadcast(action);
    }

    /**
     * Re-adds the overlay after a configuration change such as rotation, so showFilter can
     * recompute its size for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.getInstance().log(this, "FilterService onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        Log.e("-onChanged-", "-onConfigurationChanged-");
        boolean filter_on = Prefs.getBoolean(FilterService.this, "filter_on", false);
        if (filter_on) {
            hideFilter();
            showFilter();
        }
    }

    /**
     * Attaches the overlay only when requestOverlayPermission returns false. It records the window
     * type for command 23, builds full-screen layout params from NativeUtil's flags and format,
     * colours the view, then removes and re-adds it. Any failure is caught and tracked.
     */
    private void showFilter() {
        DebugLog.getInstance().log(this, "FilterService showFilter");
        try {
            if (!AppUtils.requestOverlayPermission(FilterService.this)) {
                overlayType = OverlayPermission.getOverlayWindowType(FilterService.this);
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
                int heightPixels = this.getResources().getDisplayMetrics().heightPixels;
                int statusBarHeight = AppUtils.getStatusBarHeight(FilterService.this);
                int nav = AppUtils.getNavigationBarHeight(FilterService.this);
                int flag = 0;
                int format = 0;
                // Flag and format stay 0 if the native calls throw; a 0 value is tracked but still
                // used.
                try {
                    flag = NativeUtil.getFlag();
                    format = NativeUtil.getFormat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (flag == 0) {
                    EventTracker.getInstance().track(FilterService.this, "SO解析失败1-1", "", "");
                }
                if (format == 0) {
                    EventTracker.getInstance().track(FilterService.this, "SO解析失败1-2", "", "");
                }
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        overlayType, flag, format);
                // The overlay is made larger than the screen by twice the status and navigation
                // bar heights. Example: status 24, nav 48 and screen height 1920 give height 48 +
                // 1920 + 96 = 2064. In landscape the width is enlarged the same way.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = statusBarHeight * 2 + heightPixels + nav * 2;
                    params.x = 0;
                    params.y = 0;
                } else {
                    params.width = statusBarHeight * 2 + widthPixels + nav * 2;
                    params.height = statusBarHeight * 2 + heightPixels + nav * 2;
                    params.x = 0;
                    params.y = 0;
                }
                if (filterView == null) {
                    filterView = new FilterView(this);
                }
                filterView.setFilterColor(getMyColor(-1));
                filterView.setDimColor(getDimColor(-1));
                // Removing first keeps repeated calls from adding the same view twice; removing a
                // view that is not attached throws, which is caught.
                try {
                    wm.removeView(filterView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wm.addView(filterView, params);
                showNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventTracker.getInstance().track(FilterService.this,
                    "com.elrobex.nightmode.bluelightfilter.service.FilterService", "蓝光开启失败", "");
        }
    }

    /**
     * Detaches the overlay but keeps filterView for reuse; a failed removal is tracked and logged.
     */
    private void hideFilter() {
        DebugLog.getInstance().log(this, "FilterService hideFilter");
        if (filterView != null) {
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(filterView);
            } catch (Exception e) {
                EventTracker.getInstance().track(FilterService.this,
                        "com.elrobex.nightmode.bluelightfilter.service.FilterService", "蓝光关闭失败", "");
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks a normal shutdown first, then removes the overlay and unregisters receivers inside one
     * try.
     */
    @Override
    public void onDestroy() {
        DebugLog.getInstance().log(this, "FilterService onDestroy");
        Log.e("service", "onDestroy");
        Prefs.putBoolean(this, "normal_dead", true);
        hideFilter();
        try {
            if (null != commandReceiver) {
                unregisterReceiver(commandReceiver);
            }
            if (null != ringerReceiver) {
                unregisterReceiver(ringerReceiver);
            }
            if (null != helperReceiver) {
                unregisterReceiver(helperReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting the timestamp to 0 rather than -1 makes the next updateUnreadState take its
        // daily branch: 0 is never on the current day, so the unread flag is set again at once.
        Prefs.putLong(this, "last_show_mobvista_unread", 0);
        boolean filter = Prefs.getBoolean(getContext(), "filter_on", false);
        boolean always_show = Prefs.getBoolean(getContext(), "always_show_notif", true);
        boolean is_stop = Prefs.getBoolean(this, "is_stop", false);
        // Revival broadcasts go out only when the filter or notification should persist, stop was
        // not requested and "is_stop" is clear.
        if ((filter || always_show) && !stopRequested && !is_stop) {
            sendBroadcast(new Intent("com.popularapp.colorfilter.service.HELPER"));
            sendBroadcast(new Intent("com.popularapp.colorfilter.service.FILTER_DEAD"));
        }
        stopProcessMonitor();
        if (pauseTimer != null) {
            pauseTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * -1 for "last_show_mobvista_unread" means it was never set. Until then each call adds one to
     * a counter that starts at -1, so three calls give 0, 1 and 2, and the third sets the flag and
     * timestamp. After that the flag is set again once per calendar day, on the first call of a
     * new day.
     */
    private void updateUnreadState() {
        unreadFlag = Prefs.getLong(FilterService.this, "last_show_mobvista_unread", -1) != -1;
        if (!unreadFlag) {
            int notif_click_count = Prefs.getInt(FilterService.this, "notif_click_count", -1) + 1;
            Prefs.putInt(FilterService.this, "notif_click_count", notif_click_count);
            if (notif_click_count == 2) {
                Prefs.putBoolean(FilterService.this, "show_notif_mobvista_unread", true);
                Prefs.putLong(FilterService.this, "last_show_mobvista_unread", System.currentTimeMillis());
            }
        } else {
            boolean same = AppUtils.isSameDay(System.currentTimeMillis(),
                    Prefs.getLong(FilterService.this, "last_show_mobvista_unread", 0));
            if (!same) {
                Prefs.putBoolean(FilterService.this, "show_notif_mobvista_unread", true);
                Prefs.putLong(FilterService.this, "last_show_mobvista_unread", System.currentTimeMillis());
            }
        }
    }

    /**
     * Creates the "normal" channel once on Android O and later, at low importance with vibration
     * off; an existing channel is left as it is.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel("normal");
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel("normal",
                                getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableVibration(false);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts as TYPE_TOAST and is replaced by OverlayPermission's type on each showFilter.
     */
    private int overlayType = WindowManager.LayoutParams.TYPE_TOAST;

    /**
     * Unless remote config hides it, the notification is posted with startForeground using id
     * 6231; a null notification posts nothing. Otherwise NotificationKillerService is bound
     * through FilterConnection, after first unbinding any earlier connection; unbinding one that
     * is not bound throws, which is caught.
     */
    private void showNotification() {
        DebugLog.getInstance().log(FilterService.this, "FilterService showNotification");
        if (!RemoteConfig.isHideNotification(this)) {
            Notification notification = getNotification(AppUtils.isKeyguardLocked(FilterService.this));
            if (notification != null) {
                startForeground(6231, notification);
            }
        } else {
            if (connection == null) {
                connection = new FilterConnection();
            }
            try {
                unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent intent = new Intent(FilterService.this, NotificationKillerService.class);
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both lock states get the same layout from buildLockedNotification.
     */
    private Notification getNotification(boolean isLocked) {
        return buildLockedNotification();
    }

    /**
     * Returns null when the "show_notification" preference is off or building fails. Each button's
     * PendingIntent has its own request code (0 to 3, and 10 for the body), so with
     * FLAG_UPDATE_CURRENT they do not replace one another.
     */
    private Notification buildLockedNotification() {
        createNotificationChannel();
        DebugLog.getInstance().log(this, "FilterService getLockedNotification");

        boolean show_notification = Prefs.getBoolean(getContext(), "show_notification", true);
        // 默认显示
        try {
            if (show_notification) {
                NotificationCompat.Builder smallBuilder;
                Prefs.getBoolean(this, "show_notif_mobvista_unread", false);
                ringerMode = RingerModeHelper.getRingerMode(this);
                smallBuilder = new NotificationCompat.Builder(this, "normal");
                {
                    Intent intent = new Intent();
                    smallBuilder.setContentIntent(PendingIntent.getActivity(this, 10, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                smallBuilder.setSmallIcon(R.drawable.ic_nofitication);
                RemoteViews localView;
                // Samsung flagship devices get their own layout and their own "off" text colour
                // throughout.
                if (AppUtils.isSamsungFlagship()) {
                    localView = new RemoteViews(getPackageName(), R.layout.notification_locked_s8);
                } else {
                    localView = new RemoteViews(getPackageName(), R.layout.notification_locked);
                }

                boolean filter_on = Prefs.getBoolean(getContext(), "filter_on", false);
                // set filter item
                if (!filter_on) {
                    localView.setViewVisibility(R.id.iv_filter_off, View.VISIBLE);
                    localView.setViewVisibility(R.id.iv_filter_on, View.GONE);
                    if (AppUtils.isSamsungFlagship()) {
                        localView.setTextColor(R.id.tv_filter, getResources().getColor(R.color.notif_off_s8));
                    } else {
                        localView.setTextColor(R.id.tv_filter, getResources().getColor(R.color.notif_off));
                    }
                } else {
                    localView.setViewVisibility(R.id.iv_filter_off, View.GONE);
                    localView.setViewVisibility(R.id.iv_filter_on, View.VISIBLE);
                    localView.setTextColor(R.id.tv_filter, getResources().getColor(R.color.notif_on));
                }
                localView.setTextViewText(R.id.tv_filter, getString(R.string.app_name));
                // Sends command 22 to onStartCommand through a service PendingIntent.
                Intent intent = new Intent(this, FilterService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("command", 22);
                localView.setOnClickPendingIntent(R.id.ly_filter,
                        PendingIntent.getService(FilterService.this, 2, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                // setting button
                Intent settingIntent = new Intent(this, MainActivity.class);
                settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingIntent.putExtra(MainActivity.TAG_FROM, MainActivity.FROM_NOTIF);
                int settingCode = 0;
                PendingIntent settingPi = PendingIntent.getActivity(FilterService.this, settingCode, settingIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                localView.setOnClickPendingIntent(R.id.ly_setting, settingPi);
                // flash light button
                boolean show_flash_light = Prefs.getBoolean(getContext(), "show_flash_light", true);
                if (!show_flash_light) {
                    localView.setViewVisibility(R.id.ly_flash_light, View.GONE);
                } else {
                    if (FilterService.flashLightOn) {
                        localView.setViewVisibility(R.id.iv_flash_light_off, View.GONE);
                        localView.setViewVisibility(R.id.iv_flash_light_on, View.VISIBLE);
                        localView.setTextColor(R.id.tv_flash_light, getResources().getColor(R.color.notif_on));
                    } else {
                        localView.setViewVisibility(R.id.iv_flash_light_off, View.VISIBLE);
                        localView.setViewVisibility(R.id.iv_flash_light_on, View.GONE);
                        if (AppUtils.isSamsungFlagship()) {
                            localView.setTextColor(R.id.tv_flash_light, getResources().getColor(R.color.notif_off_s8));
                        } else {
                            localView.setTextColor(R.id.tv_flash_light, getResources().getColor(R.color.notif_off));
                        }
                    }
                    // Goes to commandReceiver as command 12, carrying the flashlight state at
                    // build time, which the receiver inverts.
                    Intent flashIntent = new Intent("com.popularapp.colorfilter.service.color");
                    flashIntent.putExtra("command", 12);
                    flashIntent.putExtra("data", FilterService.flashLightOn);
                    flashIntent.putExtra("from_activity", false);
                    localView.setOnClickPendingIntent(R.id.ly_flash_light,
                            PendingIntent.getBroadcast(FilterService.this, 1,
                                    flashIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                localView.setTextViewText(R.id.tv_flash_light, getString(R.string.flashlight));
                // sound button
                String ringerText = "";
                localView.setViewVisibility(R.id.iv_normal, View.GONE);
                localView.setViewVisibility(R.id.iv_silent, View.GONE);
                localView.setViewVisibility(R.id.iv_vibration, View.GONE);
                // Any mode other than these three leaves all ringer icons hidden and the label
                // empty.
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        localView.setViewVisibility(R.id.iv_normal, View.VISIBLE);
                        localView.setTextColor(R.id.tv_ring, getResources().getColor(R.color.notif_on));
                        ringerText = getString(R.string.notification_sound);
                        break;
                    case MODE_VIBRATE:
                        localView.setViewVisibility(R.id.iv_vibration, View.VISIBLE);
                        localView.setTextColor(R.id.tv_ring, getResources().getColor(R.color.notif_on));
                        ringerText = getString(R.string.notification_vibrate);
                        break;
                    case MODE_SILENT:
                        localView.setViewVisibility(R.id.iv_silent, View.VISIBLE);
                        if (AppUtils.isSamsungFlagship()) {
                            localView.setTextColor(R.id.tv_ring, getResources().getColor(R.color.notif_off_s8));
                        } else {
                            localView.setTextColor(R.id.tv_ring, getResources().getColor(R.color.notif_off));
                        }
                        ringerText = getString(R.string.notification_mute);
                        break;
                }
                localView.setTextViewText(R.id.tv_ring, ringerText);
                // Goes to commandReceiver as command 15, which switches the ringer mode.
                Intent soundIntent = new Intent("com.popularapp.colorfilter.service.color");
                soundIntent.putExtra("command", 15);
                localView.setOnClickPendingIntent(R.id.ly_sound,
                        PendingIntent.getBroadcast(FilterService.this,
                                3, soundIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                localView.setViewVisibility(R.id.ly_mobvista, View.GONE);
                //auto fit text size
                localView.setViewVisibility(R.id.ly_mobvista, View.GONE);
                autoFitTextSize(localView, R.id.tv_filter, getString(R.string.app_name));
                autoFitTextSize(localView, R.id.tv_flash_light, getString(R.string.flashlight));
                autoFitTextSize(localView, R.id.tv_ring, ringerText);
                autoFitTextSize(localView, R.id.tv_mobvista, getString(R.string.notif_sponser));
                // On Huawei devices the filter label is forced to the small size after auto-fit
                // has run.
                if (TextUtils.equals(Build.MANUFACTURER.toUpperCase(), "HUAWEI")) {
                    setSmallTextSize(localView, R.id.tv_filter);
                }

                // Ongoing and not auto-cancelled, so a tap on a button does not dismiss the
                // notification.
                smallBuilder.setOngoing(true);
                smallBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                smallBuilder.setAutoCancel(false);
                smallBuilder.setContent(localView);
                return smallBuilder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Texts longer than 11 characters get 10sp, others 12sp; null text leaves the size unchanged.
     * Example: a 10-character label gets 12sp.
     */
    private void autoFitTextSize(RemoteViews smallView, int id, String text) {
        DebugLog.getInstance().log(this, "FilterService autoFitTextsize");
        if (null != text) {
            if (text.length() > 11) {
                setSmallTextSize(smallView, id);
            } else {
                setBigTextSize(smallView, id);
            }
        }
    }

    /**
     * Only on Jelly Bean and later, where RemoteViews.setTextViewTextSize exists.
     */
    private void setSmallTextSize(RemoteViews smallView, int id) {
        DebugLog.getInstance().log(this, "FilterService setSmallTextsize");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && smallView != null) {
            smallView.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, 10);
        }
    }

    private void setBigTextSize(RemoteViews smallView, int id) {
        DebugLog.getInstance().log(this, "FilterService setBigTextsize");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && smallView != null) {
            smallView.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }

    /**
     * Cancels id 6231, the id posted by showNotification; the notification posted under pid by
     * FilterConnection is not covered by this call.
     */
    private void hideNotification() {
        DebugLog.getInstance().log(this, "FilterService hideNotification");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(6231);
    }

    /**
     * Used once per bind: on connect it posts this service's notification under pid. When
     * "always_show_notif" is off, it also has the killer service go foreground with the same id
     * and then stop with removal. Finally it unbinds and clears connection, so the next
     * showNotification makes a new one.
     */
    class FilterConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.getInstance().log(FilterService.this, "FilterService onServiceConnected");
            try {
                startForeground(pid, getNotification(AppUtils.isKeyguardLocked(FilterService.this)));
                if (!Prefs.getBoolean(FilterService.this, "always_show_notif", true)) {
                    // Assumes the binder is NotificationKillerService.LocalBinder; a cast failure
                    // is caught with the other exceptions.
                    Service killerService = ((NotificationKillerService.LocalBinder) service).getService();
                    killerService.startForeground(pid, getNotification(AppUtils.isKeyguardLocked(FilterService.this)));
                    killerService.stopForeground(true);
                }
                unbindService(connection);
                connection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Closes the system dialogs, then opens AlertDialogActivity in a new task and passes on where
     * the request came from.
     */
    private void showCameraPermissionDialog(boolean fromActivity) {
        DebugLog.getInstance().log(this, "FilterService showCameraPermissonDialog");
        Log.e("-permission-", "-showCameraPermissonDialog-");
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Intent in = new Intent(this, AlertDialogActivity.class);
        in.putExtra("from_activity", fromActivity);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);
    }

    /**
     * Sets flashLightOn in both directions, even when called from an activity. Turning on opens
     * FlashActivity, and turning off broadcasts the close action with data false; both are skipped
     * when fromActivity is true.
     */
    public void turnLed(boolean on, boolean fromActivity) {
        DebugLog.getInstance().log(this, "FilterService turnLED");
        if (on) {
            try {
                FilterService.flashLightOn = true;
                if (!fromActivity) {
                    Intent in = new Intent(this, FlashActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FilterService.flashLightOn = false;
            if (!fromActivity) {
                Intent in = new Intent("com.popularapp.colorfilter.service.OPEN_CLOSE_FLASH_ACTION");
                in.putExtra("data", false);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendBroadcast(in);
            }
        }
    }

    /**
     * Returns the service itself, used wherever preferences need a context.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Runs only when "enable_auto_pause" is set and below Android N. A single monitor runs at a
     * time on the shared thread pool.
     */
    private void startProcessMonitor() {
        if (!Prefs.getBoolean(this, "enable_auto_pause", false)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }
        DebugLog.getInstance().log(this, "FilterService startProcessMonitor");
        if (processMonitor == null) {
            processMonitor = new ProcessMonitor(getContext());
            processMonitor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * On Android N and later this returns at once, matching startProcessMonitor. Otherwise it
     * cancels with interruption and drops the reference, so the next start creates a new task.
     */
    private void stopProcessMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }
        if (processMonitor != null) {
            DebugLog.getInstance().log(this, "FilterService stopProcessMonitor");
            processMonitor.cancel(true);
        }
        processMonitor = null;
    }
}
