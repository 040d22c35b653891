/*
 * Walks the permission flows through Robolectric. It covers turning the filter on without overlay
 * permission, the filter service declining to add its overlay, the vendor permission dialogs on
 * Xiaomi and Meizu devices, and the camera permission screen reached from the notification's
 * flashlight command. Each screen is opened through open(), which runs setup and records the
 * controller so tearDown can destroy every screen in the order opened. next() pops the next
 * activity the application started, and filterStarts counts FilterService starts that carry
 * command 3. Shadow state such as overlay permission, manufacturer, rationale and granted
 * permissions is set before the code under test reads it.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.service.FilterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The overlay, MIUI/Meizu and camera permission flows. Robolectric hands started activities back latest first. */
@RunWith(AppTestRunner.class)
public class PermissionFlowsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        Prefs.putString(app, "is_new_user", "no");
    }

    @After
    public void tearDown() {
        // Every screen the test opened is destroyed, finished or not, so none of them lingers into
        // the next test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void turningOnWithoutOverlayPermissionOpensSettingsGuideThenTip() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> main = open(MainActivity.class, null);
        main.get().findViewById(R.id.btn_switch).performClick();
        // The guide is started after the overlay settings screen, so next() returns the guide
        // first and the settings intent second.
        DrawPermissionGuideActivity guide = open(DrawPermissionGuideActivity.class, next()).get();
        Intent settings = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The guide's animation is already running once setup completes.
        assertTrue(((AnimationDrawable) ((ImageView) guide.findViewById(R.id.iv_guide)).getDrawable()).isRunning());
        // A tap anywhere on the guide's root closes it.
        guide.findViewById(R.id.ly_root).performClick();
        assertTrue(guide.isFinishing());

        main.pause().resume(); // back, still not allowed: the tip, no filter
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // The tip's title is the HTML string rendered to plain text, so markup in the resource
        // does not affect the comparison.
        assertEquals(Html.fromHtml(app.getString(R.string.tip_grant_permission)).toString(), title(tip));
        assertEquals(0, filterStarts());

        tip.dismiss(); // allowed while away: the filter starts, no tip
        main.get().findViewById(R.id.btn_switch).performClick();
        // Permission is granted only after the tap, so the single start counted below comes from
        // the check on resume.
        ShadowSettings.setCanDrawOverlays(true);
        main.pause().resume();
        assertEquals(1, filterStarts());
        // The latest dialog is not showing, so no new tip appeared on this resume.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void filterServiceAddsNoOverlayWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        // Command 3 is the one filterStarts counts as a filter start. Without overlay permission,
        // the service adds no window and starts the overlay settings screen instead.
        ServiceController<FilterService> service = Robolectric.buildService(FilterService.class,
                new Intent(app, FilterService.class).putExtra("command", 3)).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(0, wm.getViews().size());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The same command, repeated once permission is granted, adds exactly one overlay view.
        service.startCommand(0, 2);
        assertEquals(1, wm.getViews().size());
        service.destroy();
    }

    @Test
    public void miuiPermissionDialogOpensVendorScreenOnce() {
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName editor = new ComponentName("com.miui.securitycenter", "com.miui.Editor");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);
        // Registers the MIUI editor with its action so the vendor intent resolves on this Xiaomi
        // build.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(editor, new IntentFilter("miui.intent.action.APP_PERM_EDITOR"));
        open(MainActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Html.fromHtml(app.getString(R.string.miui_permission_title)).toString(), title(dialog));
        // Confirming stores show_alert_permission as false and starts the editor, passing the
        // package name in extra_pkgname.
        ok(dialog);
        assertFalse(Prefs.getBoolean(app, "show_alert_permission", true));
        Intent vendor = next();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", vendor.getAction());
        assertEquals(app.getPackageName(), vendor.getStringExtra("extra_pkgname"));

        int shown = ShadowDialog.getShownDialogs().size();
        open(MainActivity.class, null);
        // With the preference now false, a second MainActivity shows no new dialog, so the vendor
        // prompt appears only once.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void meizuFallsBackToOverlayScreenAndIsNotSentThere() {
        ShadowBuild.setManufacturer("Meizu");
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> main = open(MainActivity.class, null);
        // On Meizu the dialog's OK falls back to the system overlay screen, since no vendor editor
        // is registered here.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());
        main.get().findViewById(R.id.btn_switch).performClick();
        // The switch tap started nothing more: overlay permission is still false, yet the filter
        // starts directly instead of sending the user to settings again.
        assertNull(next());
        assertEquals(1, filterStarts());
    }

    @Test
    public void cameraGrantedThroughRuntimeRequest() {
        // The notification's flashlight button without the permission opens the permission screen.
        ServiceController<FilterService> service = Robolectric.buildService(FilterService.class).create();
        // The service must be created first, because it has to be registered to receive this
        // broadcast; idling delivers it, and with no CAMERA permission the service opens the
        // permission screen.
        app.sendBroadcast(new Intent("com.popularapp.colorfilter.service.color").putExtra("command", 12));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        Intent ask = next();
        AlertDialogActivity screen = open(AlertDialogActivity.class, ask).get();
        PermissionsRequest request = confirm(screen);
        // OK on the dialog makes a runtime request for CAMERA with code 7001, which the result
        // call below must echo.
        assertEquals(7001, request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA);
        // Result 0 is PERMISSION_GRANTED: the screen broadcasts command 12 with has_permission
        // true, finishes, and stores first_time_ask_permission as false.
        screen.onRequestPermissionsResult(7001, request.requestedPermissions, new int[]{0});
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(12, sent.get(sent.size() - 1).getIntExtra("command", 0));
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("has_permission", false));
        assertTrue(screen.isFinishing());
        assertFalse(Prefs.getBoolean(app, "first_time_ask_permission", true));

        int shown = ShadowDialog.getShownDialogs().size(), count = sent.size(); // already granted: reported, no dialog
        assertTrue(open(AlertDialogActivity.class, ask).get().isFinishing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // The already-granted case adds exactly one broadcast.
        assertEquals(count + 1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void cameraDeniedTwiceLeadsToAppSettings() {
        Intent ask = new Intent(app, AlertDialogActivity.class);
        AlertDialogActivity first = open(AlertDialogActivity.class, ask).get();
        PermissionsRequest request = confirm(first);
        int sent = shadowOf(app).getBroadcastIntents().size();
        // Result -1 is PERMISSION_DENIED: the screen finishes and broadcasts nothing.
        first.onRequestPermissionsResult(7001, request.requestedPermissions, new int[]{-1});
        assertTrue(first.isFinishing());
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());

        // Denied without "don't ask again": asked in the app again; with it: the app's details screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals(7001, confirm(open(AlertDialogActivity.class, ask).get()).requestCode);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        AlertDialogActivity last = open(AlertDialogActivity.class, ask).get();
        // Null here means this screen made no runtime request. Once the rationale flag is false
        // after a denial, it opens the app details screen instead.
        assertNull(confirm(last));
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertTrue(last.isFinishing());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume, so dialogs shown on start are
        // already up when the controller returns.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Each call pops one started activity and returns null when none remain; the tests rely on
     * this to see nothing further was started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks
        // preferences or started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps OK on the camera dialog; returns the runtime request it made, if any. */
    private static PermissionsRequest confirm(AlertDialogActivity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_ok).performClick();
        // OK always dismisses the dialog, whether or not a runtime request follows.
        assertFalse(dialog.isShowing());
        return shadowOf(screen).getLastRequestedPermission();
    }

    /**
     * Only FilterService intents with command 3 count, so the flashlight command or other service
     * commands never add to the total.
     */
    private int filterStarts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(FilterService.class.getName())
                    && intent.getIntExtra("command", 0) == 3) {
                count++;
            }
        }
        return count;
    }
}
