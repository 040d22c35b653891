/*
 * A JUnit rule: a test calls open() while it runs, and after() destroys every controller opened
 * that way once the test ends.
 */
package com.elrobex.nightmode.bluelightfilter;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens a test opened, set up as the system starts them and destroyed after the test.
 */
public class OpenedScreens extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before returning it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : opened) {
            // Calls destroy directly without pause or stop, unlike the teardown in
            // GuideManagerTest.
            controller.destroy();
        }
    }
}
