/*
 * Drives the debug screen that the main menu opens. Its first list row, "DEBUG MODE", toggles the
 * static AnalyticsIds.debugMode flag, and that flag decides whether DebugLog writes anything under
 * the "DebugLog" log tag. Its second row, "Overlay Setting", starts the system overlay permission
 * screen for this package. The helpers idle the main looper before they read the list, so the
 * adapter's rows exist by then.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.OpenedScreens;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.AnalyticsIds;
import com.elrobex.nightmode.bluelightfilter.utils.DebugLog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** Issue 11, debug: the DEBUG MODE row drives DebugLog, the overlay row, Back. */
@RunWith(AppTestRunner.class)
public class DebugActivityTest {
    @Rule
    public final OpenedScreens screens = new OpenedScreens();

    @After
    public void tearDown() {
        // Left true, the next test would start with logging on and the radio already checked.
        AnalyticsIds.debugMode = false; // a static: it outlives the test
    }

    private static ListView list(Activity a) {
        // Idling first runs any pending layout; without it getChildAt can return null before the
        // list has built its rows.
        shadowMainLooper().idle();
        return a.findViewById(R.id.setting_list);
    }

    private static void tap(Activity a, int position) {
        // Goes through the list's item-click path, as a real tap would, then idles so the row's
        // radio redraws before checked() reads it.
        shadowOf(list(a)).performItemClick(position);
        shadowMainLooper().idle();
    }

    private static boolean checked(Activity a) {
        // Row 0 is the DEBUG MODE row, and its radio shows the flag's state.
        return ((CompoundButton) list(a).getChildAt(0).findViewById(R.id.item_radio)).isChecked();
    }

    private static int debugLogs() {
        // Counts every line logged so far under the tag. Tests compare counts before and after a
        // call rather than absolute totals, because other code may already have logged.
        return ShadowLog.getLogsForTag("DebugLog").size();
    }

    @Test
    public void menuDebugModeRowTurnsDebugLogOnAndOff() {
        MainActivity main = screens.open(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.menu_debug);
        DebugActivity a = screens.open(DebugActivity.class, SystemSettingActivityTest.started(main, DebugActivity.class));
        assertEquals("DEBUG MODE", ((TextView) list(a).getChildAt(0).findViewById(R.id.item)).getText().toString());
        assertEquals("Overlay Setting", ((TextView) list(a).getChildAt(1).findViewById(R.id.item)).getText().toString());
        assertFalse(checked(a));
        // With debug mode off, a log call adds nothing: if before is 3, the count stays 3.
        int before = debugLogs();
        DebugLog.getInstance().log(a, "off");
        assertEquals(before, debugLogs());

        tap(a, 0);
        assertTrue(AnalyticsIds.debugMode);
        assertTrue(checked(a));
        DebugLog.getInstance().log(a, "on");
        assertEquals(before + 1, debugLogs());
        // The new line sits at index before, the first slot after the baseline.
        assertEquals("on", ShadowLog.getLogsForTag("DebugLog").get(before).msg);

        tap(a, 0);
        assertFalse(AnalyticsIds.debugMode);
        assertFalse(checked(a));
        DebugLog.getInstance().log(a, "off again");
        // Switching back off stops logging again, so the count stays at before + 1.
        assertEquals(before + 1, debugLogs());
    }

    @Test
    public void overlayRowOpensOverlaySettingsAndBackFinishes() {
        DebugActivity a = screens.open(DebugActivity.class, null);
        tap(a, 1);
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:" + a.getPackageName(), overlay.getDataString());
        // The overlay row only starts the settings screen; it neither touches the debug flag nor
        // finishes the screen.
        assertFalse(AnalyticsIds.debugMode);
        assertFalse(a.isFinishing());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
