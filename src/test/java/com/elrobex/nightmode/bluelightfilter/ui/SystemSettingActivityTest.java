/*
 * Exercises the settings screen through item clicks on its four ListView rows: notification
 * toggle, feedback, language and privacy policy. It then checks the prefs written, the
 * FilterService start intents, the command-11 broadcasts, the dialogs shown and the intent back to
 * MainActivity. Screens open through the OpenedScreens rule. row and tap idle the main looper
 * first, so pending posted work has run before the list's children are read or clicked. started()
 * drains the started-activity queue, so an unrelated start ahead of the expected one doesn't make
 * a test fail.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.OpenedScreens;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.service.FilterService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Issue 10: the settings screen, driven through its own rows, dialogs, Up and Back. */
@RunWith(AppTestRunner.class)
public class SystemSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final OpenedScreens screens = new OpenedScreens();

    private SystemSettingActivity open(Intent intent) {
        return screens.open(SystemSettingActivity.class, intent);
    }

    /**
     * getChildAt indexes the attached children, which match adapter positions only while the list
     * is unscrolled. That holds here because all four rows fit.
     */
    private static View row(Activity a, int position) {
        shadowMainLooper().idle();
        return ((ListView) a.findViewById(R.id.setting_list)).getChildAt(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Idles before, so the list has children to click, and after, so prefs, intents and dialogs
     * from the click can be checked.
     */
    private static void tap(Activity a, int position) {
        shadowMainLooper().idle();
        shadowOf((ListView) a.findViewById(R.id.setting_list)).performItemClick(position);
        shadowMainLooper().idle();
    }

    /** The next started activity of the given class, skipping others (e.g. the first-run help). */
    static Intent started(Activity a, Class<?> cls) {
        // Each intent it reads is removed from the queue, including the ones it skips. It returns
        // null when none matches, and callers such as assertBackToMain then fail with a
        // NullPointerException on getIntExtra.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    private static void assertBackToMain(Activity a) {
        Intent back = started(a, MainActivity.class);
        assertEquals(MainActivity.FROM_SYSTEM_SETTING, back.getIntExtra(MainActivity.TAG_FROM, 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuOpensFourRowsAndUpAndBackReturnToMain() {
        MainActivity main = screens.open(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        SystemSettingActivity a = open(started(main, SystemSettingActivity.class));

        // The English titles rely on no language_index being stored yet.
        String[] titles = {"Always show notification", "Feedback", "Language", "Privacy policy"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(row(a, i), R.id.item));
        // With no always_show_notif pref stored, the toggle shows as on.
        assertTrue(((CompoundButton) row(a, 0).findViewById(R.id.item_radio)).isChecked());
        // Without a stored language_index, the language row shows default_text as its detail.
        assertEquals(a.getString(R.string.default_text), text(row(a, 2), R.id.item_detail));

        tap(a, 3);
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ad_privacy_policy), shadowOf(policy).getTitle().toString());
        policy.dismiss();

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertBackToMain(a);
        SystemSettingActivity b = open(new Intent(app, SystemSettingActivity.class));
        // Only the down event is dispatched, and it alone is enough to finish the screen.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertBackToMain(b);
    }

    @Test
    public void alwaysShowNotificationRowStoresSendsAndTips() {
        // Starting with the filter off makes the first toggle show the quick-switch tip.
        Prefs.putBoolean(app, "filter_on", false);
        SystemSettingActivity a = open(new Intent(app, SystemSettingActivity.class));

        // Turning the toggle off writes false, starts FilterService with command 2, sends one
        // command-11 broadcast and shows the tip.
        tap(a, 0);
        assertFalse(Prefs.getBoolean(app, "always_show_notif", true));
        assertFalse(((CompoundButton) row(a, 0).findViewById(R.id.item_radio)).isChecked());
        assertService(2);
        assertCommand11(1);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.tip_quick_switch_content), text(tip.getWindow().getDecorView(), android.R.id.message));
        tip.dismiss();

        tap(a, 0); // on again: the filter stays off and the service shows its notification, no tip
        assertTrue(Prefs.getBoolean(app, "always_show_notif", false));
        // The returned start intent is replayed into a real FilterService. Even with the filter
        // off, that service keeps a foreground notification and does not stop itself.
        FilterService service = Robolectric.buildService(FilterService.class, assertService(2))
                .create().startCommand(0, 1).get();
        assertFalse(Prefs.getBoolean(app, "filter_on", true));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(app).clearStartedServices(); // its notification killer
        assertCommand11(2);
        // The total is still one, so turning the toggle back on showed no new tip.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Filter on and remote config keeps the notification: only the broadcast, no tip.
        Prefs.putBoolean(app, "filter_on", true);
        // commit() writes synchronously, so the screen reads the new config on the very next tap.
        app.getSharedPreferences("ServerConfig", 0).edit().putString("ext_data", "{\"hide_notification\":0}").commit();
        tap(a, 0);
        assertFalse(Prefs.getBoolean(app, "always_show_notif", true));
        // In this branch no FilterService start happens; only the broadcast is sent.
        assertNull(shadowOf(app).getNextStartedService());
        assertCommand11(3);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Pops one started service and then requires the queue to be empty, so exactly one start
     * happened since the last check.
     */
    private Intent assertService(int command) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FilterService.class.getName(), service.getComponent().getClassName());
        assertEquals(command, service.getIntExtra("command", 0));
        assertNull(shadowOf(app).getNextStartedService());
        return service;
    }

    /**
     * The shadow keeps every broadcast sent in the test, so the count is cumulative: 1, 2, then 3
     * across the three toggles.
     */
    private void assertCommand11(int count) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.popularapp.colorfilter.service.color".equals(i.getAction()) && i.getIntExtra("command", 0) == 11) n++;
        }
        assertEquals(count, n);
    }

    @Test
    public void feedbackRowSendsMailOrCancels() {
        SystemSettingActivity a = open(new Intent(app, SystemSettingActivity.class));
        tap(a, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_text)).setText("Too dark");
        // Sending closes the dialog, starts a SENDTO intent carrying the typed text and adds 10 to
        // rate_count, from 0 to 10.
        dialog.findViewById(R.id.rate_3_send).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app.example", mail.getDataString());
        assertEquals("Too dark", mail.getStringExtra(Intent.EXTRA_TEXT));
        // With no mail package installed, the intent names no package, so any handler may take it.
        assertNull(mail.getPackage());
        assertEquals(10, Prefs.getInt(app, "rate_count", 0));
        assertFalse(dialog.isShowing());

        // Cancel sends nothing.
        tap(a, 1);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate_3_cancle).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Cancel leaves rate_count at 10.
        assertEquals(10, Prefs.getInt(app, "rate_count", 0));

        // With Gmail installed the empty text goes to Gmail as is.
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        // Once this package is installed in the shadow package manager, the send intent is pinned
        // to it.
        shadowOf(app.getPackageManager()).installPackage(gmail);
        tap(a, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_3_send).performClick();
        mail = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getPackage());
        // The untouched field goes out as an empty string, not null. rate_count rises from 10 to
        // 20.
        assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(20, Prefs.getInt(app, "rate_count", 0));
    }

    @Test
    public void languageRowSwitchesToGermanAndRtlRowsAlignRight() {
        SystemSettingActivity a = open(new Intent(app, SystemSettingActivity.class));
        tap(a, 2);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The language dialog offers 24 choices, and index 1 is the one labelled Deutsch.
        assertEquals(24, choices.getAdapter().getCount());
        assertEquals("Deutsch", choices.getAdapter().getItem(1));
        // The dialog's ListView has no children to click until the looper has run.
        shadowMainLooper().idle();
        shadowOf(choices).performItemClick(1);

        assertEquals(1, Prefs.getInt(app, "language_index", -1));
        // The choice is stored, applied to this screen's resources, announced by one broadcast,
        // and followed by the screen finishing back to MainActivity.
        assertEquals(Locale.GERMANY, a.getResources().getConfiguration().locale);
        assertCommand11(1);
        assertBackToMain(a);
        assertFalse(dialog.isShowing());

        SystemSettingActivity b = open(new Intent(app, SystemSettingActivity.class));
        assertEquals("Deutsch", text(row(b, 2), R.id.item_detail));
        // Masks off the vertical bits, so only the horizontal alignment is compared.
        assertEquals(Gravity.LEFT, ((TextView) row(b, 0).findViewById(R.id.item)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // The index is written straight to Prefs without the dialog, so the right alignment
        // follows from the stored value alone.
        Prefs.putInt(app, "language_index", 15); // Arabic
        SystemSettingActivity c = open(new Intent(app, SystemSettingActivity.class));
        assertEquals(Gravity.RIGHT, ((TextView) row(c, 0).findViewById(R.id.item)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }
}
