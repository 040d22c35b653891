/*
 * Each test sets Robolectric's clock to a time on day 0, then either writes the schedule
 * preferences or drives the main screen. It then checks what follows: the two AlarmManager alarms
 * told apart by their type extra, the command extra of the started service, the filter state, and
 * the reminder broadcasts carrying a from extra that names their source. Helpers turn a day and
 * time into milliseconds, pick times through the real TimePickerDialog, and poll for reminders
 * sent from background threads.
 */
package com.elrobex.nightmode.bluelightfilter.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.service.HelperService;
import com.elrobex.nightmode.bluelightfilter.ui.MainActivity;
import com.elrobex.nightmode.bluelightfilter.utils.AlarmScheduler;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The daily schedule: the main screen's controls, AlarmScheduler's alarms, ReminderReceiver,
 * HelperService's UPDATE_TIMER / TIME_TICK / SCREEN_ON and AppUtils.isAlarmTime. The clock runs
 * on Robolectric's clock (the app's package is instrumented so that System.currentTimeMillis
 * follows it), set to local times of 15 January 2024 (day 0) and the days after.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.elrobex.nightmode.bluelightfilter")
public class ScheduleTest {
    /**
     * The action of the reminder broadcasts that reminders() filters on.
     */
    private static final String REMINDER = "com.elrobex.nightmode.bluelightfilter.reminder.cycle";
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlay drawing is granted for every test before any screen or service runs.
        ShadowSettings.setCanDrawOverlays(true);
        // The shadow of the real AlarmManager lists the scheduled alarms and can fire them.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void mainScreenSchedulesAlarmsAndStartAlarmTurnsFilterOn() {
        // At noon on day 0, both start times picked below are still ahead today, and both end
        // times fall tomorrow.
        SystemClock.setCurrentTimeMillis(at(0, 12, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.sw_alarm).performClick();
        assertTrue(Prefs.getBoolean(app, "alarm_enable", false));
        // Each row holds start hour, start minute, end hour and end minute; the second row
        // replaces the first.
        int[][] pairs = {{21, 30, 6, 15}, {22, 0, 7, 0}};
        for (int[] p : pairs) {
            pickTime(main, R.id.tv_start_time, p[0], p[1]);
            pickTime(main, R.id.tv_end_time, p[2], p[3]);
            assertArrayEquals(p, new int[]{Prefs.getInt(app, "alarm_start_h", -1), Prefs.getInt(app,
                    "alarm_start_m", -1), Prefs.getInt(app, "alarm_end_h", -1), Prefs.getInt(app, "alarm_end_m", -1)});
            // Still two alarms after the second pair, because rescheduling replaces the alarms
            // instead of adding more.
            assertEquals(2, alarms.getScheduledAlarms().size());
            // Example: at 12:00 a 21:30 start is still ahead, so it fires on day 0, while 06:15
            // has already passed today, so the end fires on day 1.
            assertEquals(at(0, p[0], p[1]), alarm(AlarmScheduler.TYPE_START).triggerAtTime);
            assertEquals(at(1, p[2], p[3]), alarm(AlarmScheduler.TYPE_END).triggerAtTime);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Each time change ends with an UPDATE_TIMER broadcast, which is the last one sent.
            assertEquals("com.popularapp.colorfilter.service.UPDATE_TIMER", sent.get(sent.size() - 1).getAction());
        }

        // 22:00: the start alarm fires; the filter goes on and the next start is tomorrow.
        SystemClock.setCurrentTimeMillis(at(0, 22, 0));
        // Cleared so that the next started service is the one caused by the alarm.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm(AlarmScheduler.TYPE_START));
        // Runs the receiver and any work it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The start alarm starts the service with command 3; the end reminder in the next test
        // uses 2.
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
        assertTrue(AppUtils.isFilterOn(app));
        // The default here is 1, so reading 0 shows the schedule really wrote the value.
        assertEquals(0, Prefs.getInt(app, "last_on_off_type", 1));
        // Firing at 22:00 moves the start to 22:00 tomorrow, while the end alarm stays at 07:00 on
        // day 1.
        assertEquals(at(1, 22, 0), alarm(AlarmScheduler.TYPE_START).triggerAtTime);
        assertEquals(at(1, 7, 0), alarm(AlarmScheduler.TYPE_END).triggerAtTime);
        controller.pause().stop().destroy();
    }

    @Test
    public void endReminderTurnsFilterOffAndDisabledScheduleDoesNothing() {
        // The times were never picked: the defaults (22:00 -> 07:00) apply.
        SystemClock.setCurrentTimeMillis(at(0, 7, 0));
        Prefs.putBoolean(app, "alarm_enable", true);
        AppUtils.setFilterOn(app, true);
        // Sends the end reminder as if it came from source 2, without any alarm firing.
        AppUtils.sendReminderBroadcast(app, AlarmScheduler.TYPE_END, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
        assertFalse(AppUtils.isFilterOn(app));
        // Handling the end at 07:00 moves the end alarm to 07:00 tomorrow.
        assertEquals(at(1, 7, 0), alarm(AlarmScheduler.TYPE_END).triggerAtTime);

        // With the schedule disabled, a start reminder neither starts the service nor schedules an
        // alarm.
        Prefs.putBoolean(app, "alarm_enable", false);
        AppUtils.sendReminderBroadcast(app, AlarmScheduler.TYPE_START, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarm(AlarmScheduler.TYPE_START));
    }

    @Test
    public void helperServiceSendsRemindersOnTimerTickAndScreenOn() throws Exception {
        // 05:00 is before both the 06:15 end and the 21:30 start, so both are still due today.
        SystemClock.setCurrentTimeMillis(at(0, 5, 0));
        Prefs.putBoolean(app, "alarm_enable", true);
        Prefs.putInt(app, "alarm_start_h", 21);
        Prefs.putInt(app, "alarm_start_m", 30);
        Prefs.putInt(app, "alarm_end_h", 6);
        Prefs.putInt(app, "alarm_end_m", 15);
        // Starts HelperService, which handles the broadcasts sent below.
        Robolectric.buildService(HelperService.class).create().startCommand(0, 1);

        // UPDATE_TIMER at 05:00 posts the end (06:15) and start (21:30) messages for today.
        app.sendBroadcast(new Intent("com.popularapp.colorfilter.service.UPDATE_TIMER"));
        // 74 minutes brings the clock to 06:14, one minute before the end time, so nothing has
        // been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(74));
        assertTrue(reminders(2).isEmpty());
        // The 75th minute reaches 06:15, and the end reminder goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(AlarmScheduler.TYPE_END, (int) reminders(2).get(0));
        // Another 15 h 15 min moves the clock from 06:15 to 21:30, when the start reminder
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15 * 60 + 15));
        assertEquals(AlarmScheduler.TYPE_START, (int) reminders(2).get(1));

        // TIME_TICK in the start minute (21:30).
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // The tick is handled off the main thread, so the result is polled.
        assertEquals(AlarmScheduler.TYPE_START, (int) awaitReminders(1, 1).get(0));

        // SCREEN_ON after a switch by the schedule: 23:30 is inside the window, noon is outside.
        Prefs.putInt(app, "last_on_off_type", 0);
        SystemClock.setCurrentTimeMillis(at(0, 23, 30));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // 23:30 lies between 21:30 and 06:15 the next morning, so the start type is sent.
        assertEquals(AlarmScheduler.TYPE_START, (int) awaitReminders(3, 1).get(0));
        SystemClock.setCurrentTimeMillis(at(1, 12, 0));
        // Set again before the second SCREEN_ON, so both events see a switch made by the schedule.
        Prefs.putInt(app, "last_on_off_type", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Noon on day 1 falls outside 21:30 to 06:15, so the end type is sent, as the second
        // reminder from source 3.
        assertEquals(AlarmScheduler.TYPE_END, (int) awaitReminders(3, 2).get(1));
    }

    @Test
    public void alarmTimeAcrossMidnight() {
        SystemClock.setCurrentTimeMillis(at(0, 12, 0));
        assertTrue(AppUtils.isAlarmTime(app)); // no schedule: always
        Prefs.putBoolean(app, "alarm_enable", true); // the default window, 22:00 -> 07:00
        assertFalse(AppUtils.isAlarmTime(app));
        // 23:30 is inside a window that wraps past midnight.
        SystemClock.setCurrentTimeMillis(at(0, 23, 30));
        assertTrue(AppUtils.isAlarmTime(app));
    }

    /** Local time h:m on day 0 (15 January 2024) plus days. */
    private static long at(int day, int h, int m) {
        // clear() zeroes the seconds, milliseconds and every other field, so each result lies
        // exactly on a minute boundary.
        Calendar c = Calendar.getInstance();
        c.clear();
        // A day beyond the end of the month rolls into the next one, because Calendar is lenient
        // by default.
        c.set(2024, Calendar.JANUARY, 15 + day, h, m, 0);
        return c.getTimeInMillis();
    }

    private static void pickTime(MainActivity main, int textId, int h, int m) {
        // Clicking the time text opens the picker; updateTime and the positive button then confirm
        // a time the way a user would.
        main.findViewById(textId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(h, m);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarm (for ReminderReceiver) with this type, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the type extra of the intent saved inside their
            // PendingIntent.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("type", 0) == type) {
                return alarm;
            }
        }
        return null;
    }

    /** Types of the reminders sent so far from this source (1 tick, 2 timer, 3 screen on). */
    private List<Integer> reminders(int from) {
        List<Integer> types = new ArrayList<>();
        // Works on a copy, so broadcasts sent meanwhile from service threads do not disturb the
        // iteration.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (REMINDER.equals(intent.getAction()) && intent.getIntExtra("from", 0) == from) {
                types.add(intent.getIntExtra("type", 0));
            }
        }
        return types;
    }

    /** HelperService's TIME_TICK and SCREEN_ON work runs on threads of its own: wait at most 5 s. */
    private List<Integer> awaitReminders(int from, int n) throws InterruptedException {
        // 250 tries of 20 ms each make the 5 s limit. After that the current list is returned, and
        // the caller's assert reports anything still missing.
        for (int i = 0; i < 250 && reminders(from).size() < n; i++) {
            Thread.sleep(20);
        }
        return reminders(from);
    }
}
