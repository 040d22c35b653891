/*
 * Checks how the filter service is kept running: HelperService and HelperReceiver restart
 * FilterService after it dies, unless the stop flags say the user turned it off, and a hidden
 * notification is posted through NotificationKillerService. Every test starts with AppState
 * enabled, overlay permission granted and filter_on true. Each test then reads the app's
 * started-service queue through startedServices, which drains it so the next call sees only newer
 * starts. In HelperService's death handling AppState.enabled reflects whether the screen was on
 * when FilterService died.
 */
package com.elrobex.nightmode.bluelightfilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.c.AppState;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.receiver.HelperReceiver;
import com.elrobex.nightmode.bluelightfilter.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AppState is a process-wide singleton, so each test resets it; the death tests check how
        // it changes.
        AppState.getInstance().enabled = true;
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.putBoolean(app, "filter_on", true);
    }

    /** Drains the started services, returning the class names with their command extras. */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // getShortClassName gives the name relative to the package, such as
            // ".service.HelperService", and a missing command extra shows as 0.
            started.add(intent.getComponent().getShortClassName() + ":" + intent.getIntExtra("command", 0));
        }
        return started;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helperFromMainScreenRestartsDeadFilterService() {
        // Marks the user as returning, so the main screen starts HelperService at once.
        Prefs.putString(app, "is_new_user", "no");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(".service.HelperService:0"));
        main.destroy();

        ServiceController<HelperService> helper = Robolectric.buildService(HelperService.class).create();
        // Creating HelperService is expected to start itself with no command and FilterService
        // with command 3.
        assertEquals(Arrays.asList(".service.HelperService:0", ".service.FilterService:3"), startedServices());

        ServiceController<FilterService> filter = Robolectric.buildService(FilterService.class,
                new Intent(app, FilterService.class).putExtra("command", 3)).create().startCommand(0, 1);
        // Drains the queue so the next check sees only what the destroy below starts.
        startedServices();
        // onDestroy's HELPER and FILTER_DEAD are delivered at once: HelperReceiver (manifest) brings
        // FilterService back, and HelperService notes the death by screen on.
        filter.destroy();
        assertTrue(startedServices().contains(".service.FilterService:3"));
        // The screen is interactive by default here, so a death with the screen on sets enabled to
        // false.
        assertFalse(AppState.getInstance().enabled);
        helper.destroy();
    }

    @Test
    public void checksAnswerFromActivityManagerAndStopFlags() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, FilterService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        new HelperReceiver().onReceive(app, new Intent("com.popularapp.colorfilter.service.HELPER"));
        assertEquals(Collections.singletonList(".service.HelperService:0"), startedServices());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
        // With FilterService no longer running but marked stopped and off, HELPER must start
        // nothing at all.
        Prefs.putBoolean(app, "is_stop", true);
        Prefs.putBoolean(app, "filter_on", false);
        new HelperReceiver().onReceive(app, new Intent("com.popularapp.colorfilter.service.HELPER"));
        assertEquals(Collections.emptyList(), startedServices());
    }

    @Test
    public void filterDeathWithScreenOffKeepsStateAndDeliberateStopSendsNothing() {
        Prefs.putBoolean(app, "filter_on", false);
        ServiceController<HelperService> helper = Robolectric.buildService(HelperService.class).create();
        // Screen off: a FILTER_DEAD arriving now must leave enabled true, even though the test set
        // it false just before.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        AppState.getInstance().enabled = false;
        app.sendBroadcast(new Intent("com.popularapp.colorfilter.service.FILTER_DEAD"));
        idle();
        assertTrue(AppState.getInstance().enabled);
        helper.destroy();

        // Command 7 with no overlay shown stops the service on purpose; always_show_notif alone
        // would otherwise ask for a restart.
        Prefs.putBoolean(app, "always_show_notif", true);
        ServiceController<FilterService> filter = Robolectric.buildService(FilterService.class,
                new Intent(app, FilterService.class).putExtra("command", 7)).create().startCommand(0, 1);
        // Clears earlier broadcasts so the loop sees only what onDestroy sends.
        shadowOf(app).clearBroadcastIntents();
        filter.destroy();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // No broadcast in the app's "service." action namespace, neither HELPER nor
            // FILTER_DEAD, may follow this stop.
            assertFalse(sent.getAction(), sent.getAction().startsWith("com.popularapp.colorfilter.service."));
        }
    }

    @Test
    public void hiddenNotificationGoesThroughKillerService() {
        Prefs.putBoolean(app, "always_show_notif", false);
        NotificationKillerService killer = Robolectric.buildService(NotificationKillerService.class).create().get();
        // Robolectric hands this binder to any bindService call for NotificationKillerService, so
        // FilterService binds to the real instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationKillerService.class), killer.onBind(new Intent()));
        FilterService hidden = Robolectric.buildService(FilterService.class,
                new Intent(app, FilterService.class).putExtra("command", 3)).create().startCommand(0, 1).get();
        idle();
        // Both services post their foreground notification under the process pid, so the killer's
        // stopForeground with removal takes down the shared notification.
        assertEquals(Process.myPid(), shadowOf(hidden).getLastForegroundNotificationId());
        assertEquals(Process.myPid(), shadowOf(killer).getLastForegroundNotificationId());
        assertTrue(shadowOf(killer).isForegroundStopped());
        assertTrue(shadowOf(killer).getNotificationShouldRemoved());
        // After the hand-off the connection to the killer service must have been unbound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
