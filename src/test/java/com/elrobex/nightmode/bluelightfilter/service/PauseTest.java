/*
 * Follows a one-minute pause of the filter: the main screen's pause button sets filter_pause and
 * sends command 8, which removes the overlay, and then command 9, which starts PauseTask on a
 * java.util.Timer. Each tick broadcasts the seconds left on "com.popularapp.colorfilter.setting"
 * with command 8, and the main screen shows them in tv_pause_remains. Resume, switching off and
 * the end of the countdown each clear filter_pause. Because the Timer ticks on its own thread in
 * real time, the tests poll with Thread.sleep and a bounded loop rather than relying on the paused
 * looper alone.
 */
package com.elrobex.nightmode.bluelightfilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.myview.FilterView;
import com.elrobex.nightmode.bluelightfilter.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Pause one minute: the main screen's pause button, FilterService's PauseTask countdown on its
 * java.util.Timer, resume (10), the end of the countdown, and switching off, which cancels (20).
 */
@RunWith(AppTestRunner.class)
public class PauseTest {
    private Application app;
    private FilterService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // A plain intent with command 3 puts the filter on before any screen opens; the start
        // intents it queues are then cleared so the feeds see only later ones.
        service = Robolectric.buildService(FilterService.class, new Intent().putExtra("command", 3))
                .create().startCommand(0, 1).get();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void pauseCountsDownAndResumeShowsFilterAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Creating the main screen queues its own service starts; they are cleared so the next
        // feed finds command 8.
        shadowOf(app).clearStartedServices();
        assertEquals(1, overlays());

        main.findViewById(R.id.btn_pause).performClick();
        assertTrue(Prefs.getBoolean(app, "filter_pause", false));
        feedStartedCommand(8);
        assertEquals(0, overlays());
        shadowOf(Looper.getMainLooper()).idle(); // command 9 reaches the service: the Timer starts
        List<Integer> left = awaitCountdown(2);
        // The first tick reports 59, so a one-minute pause never broadcasts 60.
        assertEquals(59, (int) left.get(0));
        assertEquals(58, (int) left.get(1));
        // The Timer thread posts each broadcast to the main thread: wait until the screen shows one below 59.
        TextView remains = (TextView) main.findViewById(R.id.tv_pause_remains);
        String shown = "";
        // Matches a two-digit count from 50 to 58 followed by " s"; at most 250 rounds of 20 ms,
        // about 5 s.
        for (int i = 0; i < 250 && !shown.matches(".*\\b5[0-8] s.*"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown = remains.getText().toString();
        }
        assertTrue(shown, shown.matches(".*\\b5[0-8] s.*"));
        assertEquals(View.VISIBLE, remains.getVisibility());

        main.findViewById(R.id.btn_resume).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // command 10: stopPauseTimer re-shows the filter
        assertFalse(Prefs.getBoolean(app, "filter_pause", true));
        // After resume the service starts itself with command 3, which the test delivers to bring
        // the overlay back.
        feedStartedCommand(3);
        assertEquals(1, overlays());
        shadowOf(Looper.getMainLooper()).idle();
        // The pause label is hidden and the pause button is shown again once the pause ends.
        assertEquals(View.GONE, remains.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_pause).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void countdownEndShowsFilterAgain() throws Exception {
        // Sixty ticks report 59..0; the next ends the pause and re-shows the filter (it is on).
        Prefs.putBoolean(app, "filter_pause", true);
        // PauseTask is an inner class, so it is built on the running service and run directly on
        // the test thread with no Timer involved.
        FilterService.PauseTask task = service.new PauseTask();
        for (int i = 0; i < 61; i++) {
            task.run();
        }
        List<Integer> left = countdown();
        assertEquals(60, left.size());
        assertEquals(0, (int) left.get(59));
        assertFalse(Prefs.getBoolean(app, "filter_pause", true));
        // The 61st run ends the pause and starts FilterService with command 3 again.
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
    }

    @Test
    public void switchingOffEndsThePause() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitCountdown(1);
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.sv_switch).performClick();
        // Switching off hides the countdown and shows the pause button again on the screen itself,
        // before the service has the command.
        assertEquals(View.GONE, main.findViewById(R.id.tv_pause_remains).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idle(); // command 20 reaches the service
        int ticks = countdown().size();
        // At one tick per second, a Timer still running would add at least one countdown broadcast
        // in 1.5 s.
        Thread.sleep(1500);
        assertEquals(ticks, countdown().size());
        assertFalse(Prefs.getBoolean(app, "filter_pause", true));
        controller.pause().stop().destroy();
    }

    private int overlays() {
        int n = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
                .getViews()) {
            n += view instanceof FilterView ? 1 : 0;
        }
        return n;
    }

    /** Hands the service the command the app started it with, as the system would. */
    private void feedStartedCommand(int command) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FilterService.class.getName(), intent.getComponent().getClassName());
        assertEquals(command, intent.getIntExtra("command", 0));
        // Calls onStartCommand directly with startId 2 rather than through a controller, since
        // setUp kept only the service instance.
        service.onStartCommand(intent, 0, 2);
    }

    /** Seconds left, in order, from the countdown broadcasts sent so far. */
    private List<Integer> countdown() {
        List<Integer> left = new ArrayList<>();
        // Copied first because the Timer thread can add broadcasts while the list is read.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ("com.popularapp.colorfilter.setting".equals(intent.getAction())
                    && intent.getIntExtra("command", 0) == 8 && intent.hasExtra("data")) {
                left.add(intent.getIntExtra("data", -1));
            }
        }
        return left;
    }

    /** Waits (at most 5 s) for the Timer thread to send n countdown broadcasts. */
    private List<Integer> awaitCountdown(int n) throws InterruptedException {
        for (int i = 0; i < 250 && countdown().size() < n; i++) {
            Thread.sleep(20);
        }
        List<Integer> left = countdown();
        assertTrue("countdown broadcasts: " + left, left.size() >= n);
        return left;
    }
}
