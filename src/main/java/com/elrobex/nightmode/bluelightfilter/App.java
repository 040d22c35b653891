/*
 * Application startup: records a start timestamp in the AppState singleton, starts Crashlytics
 * crash reporting on a background thread, shows a permission guide using the launcher icon and the
 * app's full name, and sends each guide action to event tracking. Last, it installs CrashHandler
 * as the default handler for uncaught exceptions.
 */
package com.elrobex.nightmode.bluelightfilter;

import io.fabric.sdk.android.Fabric;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.elrobex.nightmode.bluelightfilter.c.AppState;
import com.elrobex.nightmode.bluelightfilter.utils.CrashHandler;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;
import com.cylalor.permissionguide.GuideManager;
import com.zjsoft.baseadlib.AdLibConfig;

public class App extends Application {

    @Override
    public void onCreate() {
        // The timestamp is stored before super.onCreate, so it is set before any other startup
        // work in this method.
        AppState.getInstance().lastShowTime=System.currentTimeMillis();
        super.onCreate();
        // Crash reporting is set up in the background and only outside debug mode
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isDebug = AdLibConfig.isDebug(App.this);
                    if (!isDebug) {
                        Fabric.with(getApplicationContext(), new Crashlytics(), new CrashlyticsNdk());
                    }
                }catch (Exception e) {
                    // Setup errors are only printed, so startup carries on without crash reporting
                    // instead of failing.
                    e.printStackTrace();
                }

            }
        }).start();
        GuideManager.getInstance().showGuideInfo(App.this, R.mipmap.ic_launcher,getString(R.string.app_full_name));
        GuideManager.getInstance().setListener(new GuideManager.OnGuideActionListener() {
            @Override
            public void onAction(String action) {
                try {
                    // Each guide action string is logged under the PermissionGuide category with
                    // an empty label. Failures are swallowed so tracking cannot break the guide
                    // callback.
                    EventTracker.getInstance().logEvent(getApplicationContext(), "PermissionGuide", action, "");
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // This becomes the handler for every thread that has no uncaught-exception handler of its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }



}
