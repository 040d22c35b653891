/*
 * Clicks each button of the FilterService notification by inflating its RemoteViews content view
 * and calling performClick, then follows the intents that start. Each test begins with the filter
 * on (command 3) and the static flashLightOn reset, since it outlives a single test. Started
 * service intents are fed back to the one controller by runServiceCommands, and started activities
 * are built through open, which checks their type and keeps them for tearDown. The notification is
 * re-read after every idle, so each check sees the latest rebuild rather than a stale one.
 */
package com.elrobex.nightmode.bluelightfilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.myview.FilterView;
import com.elrobex.nightmode.bluelightfilter.ui.AlertDialogActivity;
import com.elrobex.nightmode.bluelightfilter.ui.FlashActivity;
import com.elrobex.nightmode.bluelightfilter.ui.MainActivity;
import com.elrobex.nightmode.bluelightfilter.ui.TransparentActivity;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The filter notification's four buttons, clicked on the RemoteViews the service shows, followed
 * through the intents they fire.
 */
@RunWith(AppTestRunner.class)
public class NotificationButtonsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity built by open, paused, stopped and destroyed in tearDown before the service
     * is destroyed.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private ServiceController<FilterService> controller;
    private FilterService service;

    @Before
    public void filterOn() {
        ShadowSettings.setCanDrawOverlays(true);
        // A static field, so a flash test could otherwise leave it true for the next test.
        FilterService.flashLightOn = false;
        controller = Robolectric.buildService(FilterService.class,
                new Intent(app, FilterService.class).putExtra("command", 3)).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
        controller.destroy();
    }

    @Test
    public void filterButtonTogglesThroughTransparentActivity() {
        click(R.id.ly_filter);
        runServiceCommands();
        // When the screen is not locked the filter button goes through TransparentActivity, which
        // sends the actual toggle command that the second runServiceCommands delivers.
        open(TransparentActivity.class);
        runServiceCommands();
        assertFalse(AppUtils.isFilterOn(app));
        assertTrue(overlays().isEmpty());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.iv_filter_off).getVisibility());
        // The switch-off from the notification also writes a log entry under the "-GA-" tag.
        assertTrue(logged("用户开关位置-POS_NOTIF-USAGE_OFF-"));

        click(R.id.ly_filter);
        runServiceCommands();
        open(TransparentActivity.class);
        runServiceCommands();
        assertTrue(AppUtils.isFilterOn(app));
        assertEquals(1, overlays().size());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.iv_filter_on).getVisibility());
    }

    @Test
    public void filterButtonOnLockScreenTogglesDirectly() {
        // In restricted input mode (lock screen) no activity may start; the service toggles the
        // filter on its own.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        click(R.id.ly_filter);
        runServiceCommands();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppUtils.isFilterOn(app));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void flashButtonOpensAndClosesFlashScreen() {
        // With the camera permission granted, the flash button goes through AlertDialogActivity,
        // which then starts FlashActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.ly_flash_light);
        open(AlertDialogActivity.class);
        FlashActivity flash = open(FlashActivity.class);
        assertTrue(FilterService.flashLightOn);
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.iv_flash_light_on).getVisibility());

        click(R.id.ly_flash_light);
        open(AlertDialogActivity.class);
        assertFalse(FilterService.flashLightOn);
        // The second click again goes through AlertDialogActivity, which clears the flag and
        // finishes the open FlashActivity.
        assertTrue(flash.isFinishing());
    }

    @Test
    public void soundButtonStepsRingerMode() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting from the shadow's initial ringer mode, each click is expected to step to the
        // next mode in this order.
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        int[] icons = {R.id.iv_silent, R.id.iv_vibration, R.id.iv_normal};
        int[] labels = {R.string.notification_mute, R.string.notification_vibrate, R.string.notification_sound};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.ly_sound);
            assertEquals(modes[i], audio.getRingerMode());
            // The service redraws the sound icon and label when it receives this broadcast, so the
            // test sends it after each click.
            app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
            idle();
            View view = notificationView();
            assertEquals(View.VISIBLE, view.findViewById(icons[i]).getVisibility());
            assertEquals(app.getString(labels[i]), ((TextView) view.findViewById(R.id.tv_ring)).getText().toString());
        }
    }

    @Test
    public void soundButtonWithoutPolicyAccessOpensItsSettings() {
        // Without notification policy access the ringer mode cannot be changed, so the button
        // opens the access settings and leaves the mode as it was.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        AudioManager audio = app.getSystemService(AudioManager.class);
        int mode = audio.getRingerMode();
        click(R.id.ly_sound);
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(mode, audio.getRingerMode());
    }

    @Test
    public void settingsButtonOpensMainScreen() {
        click(R.id.ly_setting);
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // The extra tells MainActivity it was opened from the notification.
        assertEquals(MainActivity.FROM_NOTIF, intent.getIntExtra(MainActivity.TAG_FROM, 0));
        open(MainActivity.class);
    }

    @Test
    public void refreshCommandsRebuildInLanguageOrStop() {
        // Language index 1 is expected to map to Locale.GERMANY when command 11 reapplies the
        // language.
        Prefs.putInt(app, "language_index", 1);
        Notification before = shadowOf(service).getLastForegroundNotification();
        broadcast(11);
        assertEquals(Locale.GERMANY, service.getResources().getConfiguration().locale);
        assertNotSame(before, shadowOf(service).getLastForegroundNotification());

        // The filter is turned off first; with always_show_notif then false, command 16 leaves the
        // service running, but command 11 stops it.
        controller.withIntent(new Intent(app, FilterService.class).putExtra("command", 2)).startCommand(0, 2);
        Prefs.putBoolean(app, "always_show_notif", false);
        broadcast(16);
        assertFalse(shadowOf(service).isStoppedBySelf());
        broadcast(11);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void broadcast(int command) {
        app.sendBroadcast(new Intent("com.popularapp.colorfilter.service.color").putExtra("command", command));
        idle();
    }

    private View notificationView() {
        idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Applying the content view to a throwaway parent inflates real views, so their visibility
        // and text can be read and their click intents fired.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private void click(int id) {
        notificationView().findViewById(id).performClick();
        idle();
    }

    /** Hands the service the intents started for it, as the system would. */
    private void runServiceCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (FilterService.class.getName().equals(intent.getComponent().getClassName())) {
                // startId 2 marks a later start of the already running service; intents for other
                // services are drained and dropped.
                controller.withIntent(intent).startCommand(0, 2);
                idle();
            }
        }
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The started intent is passed on so the activity sees the extras the notification set.
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        activities.add(activity);
        idle();
        return activity.get();
    }

    private List<View> overlays() {
        List<View> filters = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof FilterView) {
                filters.add(view);
            }
        }
        return filters;
    }

    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("-GA-")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
