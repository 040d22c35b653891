/*
 * Checks that the non-exported accessibility screen throws a SecurityException from
 * IntegrityCheck.fail while it is being created, because the installed signing certificate does
 * not match. It also checks that this happens after the layout is bound and the title is set, but
 * before the guide text, description and button listeners are set. The test first puts a
 * certificate into Robolectric's package record so the signature reader gets a full-length string.
 * It then builds the activity with an explicit component intent.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import security.IntegrityCheck;

/**
 * The screen from another version: started by an explicit intent, it refuses at its signature
 * check (IntegrityCheck.fail) before any guide text is set.
 */
@RunWith(AppTestRunner.class)
public class AccessibilityActivityTest {
    @Test
    public void refusesAtIntegrityCheckBeforeGuideText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, AccessibilityActivity.class);
        // The screen is not exported, so only an explicit intent naming the component can start
        // it; the controller below uses one.
        assertFalse(app.getPackageManager().getActivityInfo(component, 0).exported);
        // a signing certificate long enough for the slice the check reads, so it is the
        // comparison itself that refuses
        byte[] cert = new byte[400];
        Arrays.fill(cert, (byte) 0x5a);
        // This edits the package manager's own record, so readSignature reads this certificate and
        // not Robolectric's default one.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(cert)};
        // The 400 bytes come back as 800 characters, two per byte, which shows the read succeeded
        // before the screen compares the value.
        assertEquals(800, IntegrityCheck.INSTANCE.readSignature(app).length());

        ActivityController<AccessibilityActivity> controller =
                Robolectric.buildActivity(AccessibilityActivity.class, new Intent().setComponent(component));
        try {
            controller.create();
            fail("the screen passed its integrity check");
        } catch (SecurityException e) {
            // The top stack frame proves the exception came from IntegrityCheck.fail itself and
            // not from a later step of onCreate.
            assertEquals(IntegrityCheck.class.getName(), e.getStackTrace()[0].getClassName());
            assertEquals("fail", e.getStackTrace()[0].getMethodName());
        }
        // get() still returns the half-created instance after create threw, so its binding can be
        // inspected.
        AccessibilityActivity activity = controller.get();
        // the views were built and set up; the guide, description and buttons never were
        assertEquals(app.getString(R.string.app_name), activity.binding.tvTitle.getText().toString());
        assertEquals("", activity.binding.tvGuide.getText().toString());
        assertEquals("", activity.binding.tvDescription.getText().toString());
        assertFalse(activity.binding.btnAllow.hasOnClickListeners());
        assertFalse(activity.binding.btnCancel.hasOnClickListeners());
    }
}
