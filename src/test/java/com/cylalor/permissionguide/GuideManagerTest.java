/*
 * Robolectric tests of the permission guide dialog that GuideManager shows when the device reports
 * itself as Huawei with an EMUI 3.1 build property. Each test registers only the settings
 * activities it wants to be resolvable and opens screens through open(), so that tearDown can
 * destroy them. The tests then check the dialog's item visibility, the analytics lines logged
 * under the -GA- tag and the activities the app starts. The first test follows one item through
 * OuterPermissionActivity to the vendor screen; the second checks when a dialog appears at all.
 */
package com.cylalor.permissionguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.ui.DrawPermissionGuideActivity;
import com.elrobex.nightmode.bluelightfilter.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The vendor permission guide on a Huawei EMUI 3 device. */
@RunWith(AppTestRunner.class)
public class GuideManagerTest {
    /**
     * Components registered with the package manager, so the guide can find these Huawei screens.
     */
    private static final String MANAGER = "com.huawei.systemmanager";
    private static final String PROTECT = MANAGER + ".optimize.process.ProtectActivity";
    private static final String BOOT_START = MANAGER + ".optimize.bootstart.BootStartActivity";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every screen opened through open(), kept so tearDown can end their
     * lifecycles.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Every test starts from this preference, manufacturer and EMUI property, all set before
        // any screen is opened.
        Prefs.putString(app, "is_new_user", "no");
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_3.1");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Takes each screen through pause, stop and destroy, so none carries over into the
            // next test.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void protectAppItemOpensHuaweiGuideThenSettings() {
        // Both Huawei screens are registered with a launcher filter, which makes them present for
        // the guide.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        resolve(PROTECT, launcher);
        resolve(BOOT_START, launcher);
        // Overlays are already allowed, so the popup item is expected to be hidden.
        ShadowSettings.setCanDrawOverlays(true);
        // In this setup, clicking the main switch is what brings up the guide dialog.
        open(MainActivity.class, null).findViewById(com.elrobex.nightmode.bluelightfilter.R.id.btn_switch).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ly_auto_start).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ly_protect_app).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.ly_popup).getVisibility());
        // logged() needs an exact match on the message text of a -GA- log line.
        assertTrue(logged("PermissionGuide-show-"));

        guide.findViewById(R.id.ly_protect_app).performClick();
        assertTrue(logged("PermissionGuide-PM_GUIDE_PROTECT_CLICK-"));
        // The protect item starts OuterPermissionActivity. Robolectric does not launch started
        // activities, so the intent is kept and opened by hand below.
        Intent outer = shadowOf(app).getNextStartedActivity();
        // The checked icon appears only after a delay, and advancing the main looper by 300 ms
        // runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ImageView status = guide.findViewById(R.id.iv_protect_app);
        assertEquals(R.drawable.pg_ic_permission_checked, shadowOf(status.getDrawable()).getCreatedFromResId());

        OuterPermissionActivity screen = open(OuterPermissionActivity.class, outer);
        String name = app.getString(com.elrobex.nightmode.bluelightfilter.R.string.app_full_name);
        assertEquals(name, ((TextView) screen.findViewById(R.id.tv_appname)).getText().toString());
        // The step text is pg_permission_guide_huawei_protect formatted with the app's full name.
        assertEquals(app.getString(R.string.pg_permission_guide_huawei_protect, name),
                ((TextView) screen.findViewById(R.id.tv_step)).getText().toString());
        ImageView icon = screen.findViewById(R.id.iv_icon);
        assertEquals(com.elrobex.nightmode.bluelightfilter.R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.btn_setup).performClick();
        // The setup button forwards to the Huawei ProtectActivity and closes the guide screen.
        assertEquals(PROTECT, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // A second screen built from the same intent tests the close button, which finishes
        // without starting any activity.
        OuterPermissionActivity closed = open(OuterPermissionActivity.class, outer);
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // An item without a guide layout opens its settings screen directly.
        guide.findViewById(R.id.ly_auto_start).performClick();
        // getNextStartedActivity takes started intents in order, and the queue was emptied above,
        // so this intent comes from the auto-start click.
        assertEquals(BOOT_START, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideNeedsResolvableItemAndSupportedLanguage() {
        // Only the overlay screen resolves: its item alone shows while the permission is missing.
        IntentFilter overlay = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        overlay.addDataScheme("package");
        // The overlay screen goes under the settings package, with a package-scheme filter for
        // ACTION_MANAGE_OVERLAY_PERMISSION.
        resolve("com.android.settings.Overlay", overlay);
        Activity english = open(DrawPermissionGuideActivity.class, null);
        // Counts the dialogs already shown so far, so the asserts below look only at dialogs added
        // by the calls that follow.
        int shown = ShadowDialog.getShownDialogs().size();
        // All three boolean arguments are true in every call in this test.
        GuideManager.getInstance().showPermissionGuide(english, true, true, true);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, guide.findViewById(R.id.ly_auto_start).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.ly_protect_app).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ly_popup).getVisibility());
        guide.dismiss();

        ShadowSettings.setCanDrawOverlays(true); // granted: nothing left to guide to
        GuideManager.getInstance().showPermissionGuide(english, true, true, true);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        ShadowSettings.setCanDrawOverlays(false); // German gets no guide, Chinese (Taiwan) does
        Prefs.putInt(app, "language_index", 1);
        // After each language change the preference is written first and a fresh screen is opened
        // for the call.
        GuideManager.getInstance().showPermissionGuide(open(DrawPermissionGuideActivity.class, null), true, true, true);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Prefs.putInt(app, "language_index", 14);
        GuideManager.getInstance().showPermissionGuide(open(DrawPermissionGuideActivity.class, null), true, true, true);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * setup() takes the screen through create, start and resume, and the controller is recorded
     * for tearDown.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private void resolve(String activity, IntentFilter filter) {
        // Activities in the Huawei manager package are registered under that package; all others
        // go under com.android.settings.
        ComponentName component = new ComponentName(activity.startsWith(MANAGER) ? MANAGER : "com.android.settings", activity);
        // addActivityIfNotPresent does not duplicate a component that is already known, while the
        // filter is added on every call.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static boolean logged(String message) {
        // Scans every log item with the -GA- tag; only an equal message counts, not a substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("-GA-")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
