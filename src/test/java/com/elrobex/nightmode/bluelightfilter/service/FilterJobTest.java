/*
 * Drives the filter end to end under Robolectric: the main screen's switch, sliders and colour
 * radios send start intents, which the test hands to FilterService itself. The test then checks
 * the FilterView the service adds to the window manager by recording the two colours it paints.
 * nextFilterCommand drains the app's started-service queue up to the next FilterService intent and
 * checks its "command" extra (3 turns on, 2 turns off, 4 recolours). The main screen and the
 * service are shared between helpers through the main and service fields, so openMainAndTurnOn or
 * startService must run before overlay() or shadowOf(service.get()).
 */
package com.elrobex.nightmode.bluelightfilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.cylalor.blfhelper.NativeUtil;
import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.myview.FilterView;
import com.elrobex.nightmode.bluelightfilter.ui.MainActivity;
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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filter turned on, off and adjusted: the main screen's controls -> the intents it sends ->
 * FilterService -> the FilterView overlay, coloured by libblfhelper.
 */
@RunWith(AppTestRunner.class)
public class FilterJobTest {
    /**
     * Every test reads and writes Prefs through this same application object, and all overlays are
     * looked up in its window manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openMainAndTurnOn; tearDown runs the activity's lifecycle down only when it is
     * non-null.
     */
    private ActivityController<MainActivity> main;
    /**
     * Replaced on every startService call, so it always holds the latest FilterService controller;
     * tearDown never destroys it.
     */
    private ServiceController<FilterService> service;

    @Before
    public void setUp() {
        // Without overlay permission the service would have no reason to add a FilterView, and
        // overlay() would find none.
        ShadowSettings.setCanDrawOverlays(true);
        // A fixed pid makes the hidden-notification id predictable:
        // mainScreenSwitchTurnsFilterOnAndOff expects 4321 as the foreground id.
        ShadowProcess.setPid(4321);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void mainScreenSwitchTurnsFilterOnAndOff() {
        // Starting values the overlay colours are later derived from: 2700 K, 50 % filter
        // strength, 40 % dim.
        Prefs.putInt(app, "current_ct", 2700);
        Prefs.putInt(app, "filter_capacity", 50);
        Prefs.putInt(app, "dim", 40);
        openMainAndTurnOn();
        MainActivity activity = main.get();
        View switchView = activity.findViewById(R.id.sv_switch);
        assertEquals(View.VISIBLE, switchView.getVisibility());
        assertTrue(AppUtils.isFilterOn(app));

        FilterView view = overlay();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // the native flags pass touches through; the window manager may add hardware acceleration
        int flag = NativeUtil.getFlag();
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, flag);
        // Compared through a mask, so any extra flags the window manager adds still pass as long
        // as all four native flags are set.
        assertEquals(flag, params.flags & flag);
        assertEquals(PixelFormat.TRANSLUCENT, params.format);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        int[] warm = NativeUtil.getColorByCt(2700);
        // A warm colour has red above green above blue; index 0 is unused here because the alpha
        // comes from filter_capacity.
        assertTrue(warm[1] > warm[2] && warm[2] > warm[3]);
        // Alpha 127 is 50 % of 255 (127.5 truncated) and the dim alpha 102 is 40 % of 255.
        assertColors(view, Color.argb(127, warm[1], warm[2], warm[3]), Color.argb(102, 0, 0, 0));
        // remote config at its defaults hides the notification: the id is the pid
        assertEquals(4321, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        switchView.performClick();
        // The switch only sends an intent, so the test delivers the off command (2) itself, using
        // startId 2 so it counts as a second start.
        service.withIntent(nextFilterCommand(2)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        assertFalse(AppUtils.isFilterOn(app));
        // The default always_show_notif keeps the service in the foreground after switching off,
        // so it neither stops itself nor drops its notification.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The switch is hidden again once the filter is off.
        assertEquals(View.INVISIBLE, switchView.getVisibility());
    }

    @Test
    public void colourAndSlidersRecolourShownOverlay() {
        Prefs.putInt(app, "current_ct", 2700);
        Prefs.putInt(app, "filter_capacity", 50);
        Prefs.putInt(app, "dim", 40);
        openMainAndTurnOn();
        MainActivity activity = main.get();
        FilterView view = overlay();

        ((SeekBar) activity.findViewById(R.id.sb_capacity)).setProgress(70);
        ((SeekBar) activity.findViewById(R.id.sb_dim)).setProgress(60);
        shadowOf(Looper.getMainLooper()).idle();
        int[] warm = NativeUtil.getColorByCt(2700);
        // 178 is 70 % of 255 (178.5 truncated) and 153 is 60 % of 255, so both sliders recolour
        // the overlay that is already shown.
        assertColors(view, Color.argb(178, warm[1], warm[2], warm[3]), Color.argb(153, 0, 0, 0));
        assertEquals(70, Prefs.getInt(app, "filter_capacity", 0));
        assertEquals(60, Prefs.getInt(app, "dim", 0));

        // radio ids are 1-based entries of ColorTemperatures.TEMPERATURES: 6 is 3200, 9 is 200
        activity.findViewById(6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3200, Prefs.getInt(app, "current_ct", 0));
        // Radio 6 uses the special colour table, indexed by strength and radio id, instead of
        // getColorByCt; index 0 of that table is the alpha.
        int[] special = NativeUtil.getSpecilColor(70, 6);
        assertEquals(178, special[0]);
        assertColors(view, Color.argb(special[0], special[1], special[2], special[3]), Color.argb(153, 0, 0, 0));

        activity.findViewById(9).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int dark = NativeUtil.getColor(200);
        // alpha 70 * 1.1125 % of 255; dim cut to 40%: 24 % of 255
        assertColors(view, Color.argb(198, Color.red(dark), Color.green(dark), Color.blue(dark)),
                Color.argb(61, 0, 0, 0));
        // Recolouring never adds a second overlay; the same view is repainted.
        assertEquals(1, overlays().size());
    }

    @Test
    public void oldColourMigratesAndValuesAreClamped() {
        Prefs.putInt(app, "current_ct", 4000);
        Prefs.putInt(app, "filter_capacity", 95);
        Prefs.putInt(app, "dim", 30);
        // Started without opening the main screen, so the only intent queued for FilterService is
        // the turn-on command.
        AppUtils.startFilterService(app);
        startService(nextFilterCommand(3));
        FilterView view = overlay();
        // A stored 4000 is not a current choice, so it is rewritten as 3200 and drawn from the
        // radio-6 special table.
        assertEquals(3200, Prefs.getInt(app, "current_ct", 0));
        // filter_capacity 95 is held to 80; dim 30 gives 76 (76.5 truncated).
        int[] special = NativeUtil.getSpecilColor(80, 6);
        assertColors(view, Color.argb(special[0], special[1], special[2], special[3]), Color.argb(76, 0, 0, 0));

        // Command 4 carries a new strength and dim straight to the running service, with no slider
        // involved.
        app.sendBroadcast(new Intent("com.popularapp.colorfilter.service.color")
                .putExtra("command", 4).putExtra("data", -5).putExtra("dim_data", 90));
        shadowOf(Looper.getMainLooper()).idle();
        // A strength of -5 is held at 0, and 191 is 75 % of 255 (191.25 truncated), so a dim of 90
        // is held at 75.
        assertColors(view, Color.argb(0, special[1], special[2], special[3]), Color.argb(191, 0, 0, 0));
    }

    @Test
    public void notificationWithoutHidingAndOffWithoutAlwaysShow() {
        app.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE).edit()
                .putString("ext_data", "{\"hide_notification\":0}").commit();
        Prefs.putBoolean(app, "always_show_notif", false);
        AppUtils.startFilterService(app);
        startService(nextFilterCommand(3));
        assertEquals(6231, shadowOf(service.get()).getLastForegroundNotificationId());
        // The notification's content intent is expected to be an immutable PendingIntent.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification().contentIntent.isImmutable());
        assertEquals(1, overlays().size());

        AppUtils.pauseFilterService(app);
        service.withIntent(nextFilterCommand(2)).startCommand(0, 2);
        assertTrue(overlays().isEmpty());
        // With always_show_notif off, switching the filter off also stops the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppUtils.isFilterOn(app));
    }

    @Test
    public void notificationTurnedOffStillSwitchesFilter() {
        app.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE).edit()
                .putString("ext_data", "{\"hide_notification\":0}").commit();
        Prefs.putBoolean(app, "show_notification", false);
        AppUtils.startFilterService(app);
        startService(nextFilterCommand(3));
        assertEquals(1, overlays().size());
        AppUtils.pauseFilterService(app);
        service.withIntent(nextFilterCommand(2)).startCommand(0, 2);
        assertTrue(overlays().isEmpty());
        // show_notification false means no foreground notification is ever recorded, but the
        // overlay still comes and goes.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void languageRefreshWhileOffKeepsNotificationByDefault() {
        // always_show_notif unset, as on a new install, counts as on in every command.
        AppUtils.pauseFilterService(app);
        startService(nextFilterCommand(2));
        // Command 11 rebuilds the notification in the chosen language; with the filter off and the
        // default setting, the service must stay alive and keep its notification.
        app.sendBroadcast(new Intent("com.popularapp.colorfilter.service.color").putExtra("command", 11));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    /** Opens the main screen, taps the welcome page's switch and runs the command it sends. */
    private void openMainAndTurnOn() {
        // setup() runs create, start and resume, so the welcome page's btn_switch exists and can
        // be clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_switch).performClick();
        startService(nextFilterCommand(3));
    }

    private void startService(Intent intent) {
        // startId 1 marks the first start; idle() then runs anything the service posted to the
        // main looper, such as adding the overlay.
        service = Robolectric.buildService(FilterService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service start the app made towards FilterService, which must carry the command. */
    private Intent nextFilterCommand(int command) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            // Fails at once if the queue runs out before a FilterService intent is found, instead
            // of looping on null.
            assertNotNull(intent);
        } while (!FilterService.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals(command, intent.getIntExtra("command", 0));
        return intent;
    }

    private List<FilterView> overlays() {
        // The shadow lists every view added through the app's window manager, including views that
        // are not the filter.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<FilterView> views = new ArrayList<>();
        for (View v : wm.getViews()) {
            if (v instanceof FilterView) {
                views.add((FilterView) v);
            }
        }
        return views;
    }

    private FilterView overlay() {
        List<FilterView> views = overlays();
        assertEquals(1, views.size());
        return views.get(0);
    }

    /** What the view paints: the filter colour, then the dim colour over it. */
    private static void assertColors(FilterView view, int filter, int dim) {
        final List<Integer> drawn = new ArrayList<>();
        // Only drawColor is recorded, so any other drawing the view does is ignored; the list must
        // hold exactly the filter colour followed by the dim colour.
        view.draw(new Canvas() {
            @Override
            public void drawColor(int color) {
                drawn.add(color);
            }
        });
        assertEquals(Arrays.asList(filter, dim), drawn);
    }
}
