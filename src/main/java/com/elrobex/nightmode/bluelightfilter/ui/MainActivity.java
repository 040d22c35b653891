/*
 * Main control screen that writes each user choice to Prefs and then broadcasts a numbered command
 * on the service colour action for FilterService to apply. initViews binds the widgets, and
 * initData restores their saved state, wires the listeners and registers a receiver for replies.
 * Those replies update the switch, the welcome page and the pause countdown. Turning on goes
 * through the overlay permission check in switchFilter, and the permissionRequested flag carries
 * that request across the trip to the system screen until onResume. Schedule times are kept in
 * Prefs as key_h and key_m pairs and become daily alarms in updateAlarm.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cylalor.permissionguide.GuideManager;
import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.ColorTemperatures;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.d.Marker;
import com.elrobex.nightmode.bluelightfilter.myview.GrantPermissionDialog;
import com.elrobex.nightmode.bluelightfilter.myview.MiuiPermissionDialog;
import com.elrobex.nightmode.bluelightfilter.myview.SwitchViewSur;
import com.elrobex.nightmode.bluelightfilter.service.FilterService;
import com.elrobex.nightmode.bluelightfilter.service.HelperService;
import com.elrobex.nightmode.bluelightfilter.utils.AlarmScheduler;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;
import com.elrobex.nightmode.bluelightfilter.vendor.VendorChecker;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * Main screen: the filter switch, colour temperature, intensity, dim, pause and the daily
 * schedule. FilterService reports back on "com.popularapp.colorfilter.setting".
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        WelcomeFragment.OnWelcomeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Intent extra key naming where this screen was opened from; FROM_SPLASH, FROM_NOTIF and
     * FROM_SYSTEM_SETTING are its values.
     */
    public static final String TAG_FROM = "tag_from";
    public static final int FROM_SPLASH = 1;
    public static final int FROM_NOTIF = 2;
    public static final int FROM_SYSTEM_SETTING = 3;
    /**
     * Static, so it outlives this activity. initData sets it when it opens the first-use help for
     * a new user, and nothing in this class resets it.
     */
    public static boolean firstUseHelpShown = false;

    private SwitchViewSur switchView;
    private RadioGroup ctGroup;
    private SeekBar capacityBar, dimBar;
    private TextView pauseText, startText, endText;
    private View pauseButton, resumeButton;
    private CompoundButton alarmSwitch;
    private WelcomeFragment welcomeFragment;
    /**
     * Set when switchFilter sends the user away to grant the overlay permission. onResume clears
     * it and then tries to switch on once more.
     */
    private boolean permissionRequested = false;

    private BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 3 and 2 show the switch as on or off, 8 shows the pause countdown, and 19 and 18
            // hide or show the welcome page. Unknown commands, and a missing command extra read as
            // 0, change nothing.
            switch (intent.getIntExtra("command", 0)) {
                case 3:
                    showSwitch(true);
                    break;
                case 2:
                    showSwitch(false);
                    break;
                case 8:
                    // A missing data extra reads as 0, which hides the countdown.
                    showPause(intent.getIntExtra("data", 0));
                    break;
                case 19:
                    showWelcome(false);
                    break;
                case 18:
                    showWelcome(true);
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {
        switchView = (SwitchViewSur) findViewById(R.id.sv_switch);
        ctGroup = (RadioGroup) findViewById(R.id.rg_ct);
        capacityBar = (SeekBar) findViewById(R.id.sb_capacity);
        dimBar = (SeekBar) findViewById(R.id.sb_dim);
        pauseButton = findViewById(R.id.btn_pause);
        pauseText = (TextView) findViewById(R.id.tv_pause_remains);
        resumeButton = findViewById(R.id.btn_resume);
        alarmSwitch = (CompoundButton) findViewById(R.id.sw_alarm);
        startText = (TextView) findViewById(R.id.tv_start_time);
        endText = (TextView) findViewById(R.id.tv_end_time);
    }

    @Override
    public void initData() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The switch never animates its progress here: 100 draws the finished on/off look.
        switchView.setProgress(100);
        switchView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A render thread ends with its surface and cannot be restarted; setScale makes
                // a new one.
                Thread thread = switchView.renderThread;
                // Example: when the app comes back from the background, the old thread is
                // TERMINATED, so setScale makes a fresh one before start. Calling start twice on
                // the same Thread throws IllegalThreadStateException.
                if (thread.getState() != Thread.State.NEW) {
                    switchView.setScale(1f);
                    thread = switchView.renderThread;
                }
                thread.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        switchView.setOnClickListener(this);

        // 3200 is used when no temperature was saved. If the saved value is not one of
        // TEMPERATURES, no button is checked.
        int ct = Prefs.getInt(this, "current_ct", 3200);
        for (int i = 0; i < ColorTemperatures.TEMPERATURES.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1 so that none equals View.NO_ID (-1). The listener maps back with
            // checkedId - 1, so id 3 means TEMPERATURES[2].
            button.setId(i + 1);
            button.setText(getString(R.string.main_ct, ColorTemperatures.TEMPERATURES[i]));
            ctGroup.addView(button);
            if (ColorTemperatures.TEMPERATURES[i] == ct) {
                // The change listener is attached only below, so restoring the saved choice here
                // writes nothing and sends no command.
                ctGroup.check(i + 1);
            }
        }
        ctGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Prefs.putInt(MainActivity.this, "current_ct", ColorTemperatures.TEMPERATURES[checkedId - 1]);
                // Command 5 carries no value; the new temperature is only in Prefs.
                sendBroadcast(command(5));
            }
        });

        // Both bars are restored before their listener is attached, so startup neither writes to
        // Prefs nor broadcasts.
        capacityBar.setProgress(Prefs.getInt(this, "filter_capacity", Prefs.defaultFilterCapacity));
        dimBar.setProgress(Prefs.getInt(this, "dim", 0));
        capacityBar.setOnSeekBarChangeListener(this);
        dimBar.setOnSeekBarChangeListener(this);

        pauseButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        startText.setOnClickListener(this);
        endText.setOnClickListener(this);
        // As with the bars, the saved state is set before the listener, so restoring it does not
        // reschedule the alarms.
        alarmSwitch.setChecked(Prefs.getBoolean(this, "alarm_enable", false));
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.putBoolean(MainActivity.this, "alarm_enable", isChecked);
                updateAlarm();
            }
        });
        showTimes();

        // The current filter state and an idle pause view are shown at once; the receiver
        // registered next keeps them up to date.
        showSwitch(AppUtils.isFilterOn(this));
        showPause(0);
        // Paired with the unregister in onDestroy, so replies arrive for the whole life of the
        // activity, even while it is in the background.
        registerReceiver(settingReceiver, new IntentFilter("com.popularapp.colorfilter.setting"));

        HelperService.start(this);
        // The dialog appears on every start for the listed manufacturers while
        // show_alert_permission is true; this class never writes that key.
        if (VendorChecker.isListedBrand(Build.MANUFACTURER) && Prefs.getBoolean(this, "show_alert_permission", true)) {
            new MiuiPermissionDialog(this).show();
        }
        // Raised before the help opens and left true for the rest of the process.
        if (Prefs.isNewUser(this)) {
            firstUseHelpShown = true;
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("show_first_tag", true);
            intent.putExtra("swip_close", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permitted overlay window type may have changed while the app was away.
        sendBroadcast(command(23));
        // Only the first resume after a request acts: the flag is cleared first, so a later resume
        // does not ask again.
        if (permissionRequested) {
            permissionRequested = false;
            if (AppUtils.canDrawOverlays(this)) {
                switchFilter(true);
            } else {
                new GrantPermissionDialog(this).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver in initData; leaving it out would leak the receiver along
        // with the activity.
        unregisterReceiver(settingReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Every open BaseActivity closes on a Marker.
        EventBus.getDefault().post(new Marker());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_setting:
                // Settings and Remove ads come back through a new MainActivity.
                startActivity(new Intent(this, SystemSettingActivity.class));
                finish();
                return true;
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.menu_remove_ads:
                startActivity(new Intent(this, RemoveAdsActivity.class));
                finish();
                return true;
            case R.id.menu_debug:
                startActivity(new Intent(this, DebugActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sv_switch:
                // Records that this switch was the source of the change (type 1), then toggles
                // from the saved filter state rather than from the switch's look.
                Prefs.putInt(this, "last_on_off_type", 1);
                switchFilter(!AppUtils.isFilterOn(this));
                break;
            case R.id.btn_pause:
                // The pause flag is saved first. Command 8 goes through startService, which also
                // starts FilterService if it is not running, and command 9 then goes out as a
                // broadcast.
                Prefs.putBoolean(this, "filter_pause", true);
                Intent intent = new Intent(this, FilterService.class);
                intent.putExtra("command", 8);
                startService(intent);
                sendBroadcast(command(9));
                break;
            case R.id.btn_resume:
                // Resume is only broadcast; this class does not clear the saved filter_pause flag.
                sendBroadcast(command(10));
                break;
            case R.id.tv_start_time:
                // 22:00 and 07:00 are the start and end defaults, the same ones showTimes and
                // updateAlarm use.
                pickTime("alarm_start", 22);
                break;
            case R.id.tv_end_time:
                pickTime("alarm_end", 7);
                break;
        }
    }

    @Override
    public void onSwitched() {
        switchFilter(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars share this listener. The bar that moved picks the key, but the broadcast
        // always carries both values. It runs on every step of a drag, not only when the finger
        // lifts.
        Prefs.putInt(this, seekBar == capacityBar ? "filter_capacity" : "dim", progress);
        sendBroadcast(command(4).putExtra("data", capacityBar.getProgress())
                .putExtra("dim_data", dimBar.getProgress()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Turning on without the overlay permission opens the system screen and the guide instead;
     * onResume checks again.
     */
    private void switchFilter(boolean on) {
        // Turning off pauses the service, broadcasts command 20 and resets the pause controls to
        // their idle look.
        if (!on) {
            AppUtils.pauseFilterService(this);
            sendBroadcast(command(20));
            showPause(0);
        } else if (AppUtils.requestOverlayPermission(this)) {
            permissionRequested = true;
            startActivity(new Intent(this, DrawPermissionGuideActivity.class));
        } else {
            AppUtils.startFilterService(this);
            // The permission guide opens after every turn-on that passes the check.
            GuideManager.getInstance().showPermissionGuide(this, true, true, true);
        }
    }

    /**
     * Direction 0 is the on look, 1 the off look. The welcome page covers the controls while off.
     */
    private void showSwitch(boolean on) {
        switchView.setDirection(on ? 0 : 1);
        showWelcome(!on);
    }

    private void showWelcome(boolean show) {
        // The switch surface sits on top of the window, so it hides under the welcome page.
        switchView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        // The page is added only once: while welcomeFragment is set, showing it again changes only
        // the switch's visibility.
        if (show && welcomeFragment == null) {
            welcomeFragment = WelcomeFragment.newInstance();
            welcomeFragment.setCallback(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.ly_welcome, welcomeFragment)
                    .commitAllowingStateLoss();
        } else if (!show) {
            // After the activity is recreated the field is null, but the fragment manager may have
            // restored the page, so it is looked up by its container id.
            Fragment shown = welcomeFragment != null ? welcomeFragment
                    : getSupportFragmentManager().findFragmentById(R.id.ly_welcome);
            if (shown != null) {
                // commitAllowingStateLoss lets this run from the broadcast receiver even after
                // onSaveInstanceState, where commit would throw.
                getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            }
            welcomeFragment = null;
        }
    }

    /**
     * 0 means no pause is running.
     */
    private void showPause(int seconds) {
        // Example: 90 shows the remaining-time text with 90 and the resume button and hides pause;
        // 0 or less shows only the pause button.
        pauseText.setText(getString(R.string.main_pause_remains, seconds));
        pauseText.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
        resumeButton.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(seconds > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the picker at the saved time, or at defaultHour:00 when none is saved, in the device's
     * 12- or 24-hour style.
     */
    private void pickTime(final String key, int defaultHour) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Stored under key_h and key_m, for example alarm_start_h and alarm_start_m, the
                // same keys showTimes and updateAlarm read.
                Prefs.putInt(MainActivity.this, key + "_h", hourOfDay);
                Prefs.putInt(MainActivity.this, key + "_m", minute);
                showTimes();
                updateAlarm();
            }
        }, Prefs.getInt(this, key + "_h", defaultHour), Prefs.getInt(this, key + "_m", 0),
                DateFormat.is24HourFormat(this)).show();
    }

    private void showTimes() {
        // Locale.US keeps the digits ASCII and zero-padded in every locale, so hour 7 and minute 5
        // show as 07:05.
        startText.setText(getString(R.string.main_start_time, String.format(Locale.US, "%02d:%02d",
                Prefs.getInt(this, "alarm_start_h", 22), Prefs.getInt(this, "alarm_start_m", 0))));
        endText.setText(getString(R.string.main_end_time, String.format(Locale.US, "%02d:%02d",
                Prefs.getInt(this, "alarm_end_h", 7), Prefs.getInt(this, "alarm_end_m", 0))));
    }

    /**
     * Sets both alarms, or cancels both while the schedule is off, then tells HelperService.
     */
    private void updateAlarm() {
        if (Prefs.getBoolean(this, "alarm_enable", false)) {
            AlarmScheduler.scheduleAlarm(this, AlarmScheduler.TYPE_START,
                    Prefs.getInt(this, "alarm_start_h", 22), Prefs.getInt(this, "alarm_start_m", 0));
            AlarmScheduler.scheduleAlarm(this, AlarmScheduler.TYPE_END,
                    Prefs.getInt(this, "alarm_end_h", 7), Prefs.getInt(this, "alarm_end_m", 0));
        } else {
            // The two-argument overload only cancels; the saved times stay in Prefs for the next
            // time the schedule is enabled.
            AlarmScheduler.scheduleAlarm(this, AlarmScheduler.TYPE_START);
            AlarmScheduler.scheduleAlarm(this, AlarmScheduler.TYPE_END);
        }
        sendBroadcast(new Intent("com.popularapp.colorfilter.service.UPDATE_TIMER"));
    }

    /**
     * A command for FilterService's receiver.
     */
    private Intent command(int command) {
        return new Intent("com.popularapp.colorfilter.service.color").putExtra("command", command);
    }
}
