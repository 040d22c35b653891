/*
 * Helpers that keep the app's services alive. isServiceRunning scans the system's list of running
 * services for a class name. The other two methods use it, so FilterService is started again only
 * when the saved filter state is on and the service is missing.
 */
package com.elrobex.nightmode.bluelightfilter.service;

import android.app.ActivityManager;
import android.content.Context;

import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;

import java.util.List;

/**
 * Keep-alive checks for the two services.
 */
public class ServiceChecker {

    /**
     * className is the service's full class name.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated, and on newer Android it returns only the caller's own
        // services, which is all this check needs.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts HelperService (unless stopped by the user), and FilterService when the filter is on
     * but the service is not running.
     */
    public static void ensureRunning(Context context) {
        HelperService.start(context);
        // Passing true means the FilterService restart check always runs from here.
        saveFilterState(context, true);
    }

    /**
     * With on true, restarts FilterService when the filter should be on and is not running.
     */
    public static void saveFilterState(Context context, boolean on) {
        // Nothing is stored: with on false the method returns at once, and with true all three
        // conditions must hold before a start is requested.
        if (on && AppUtils.isFilterOn(context) && !isServiceRunning(context, FilterService.class.getName())) {
            AppUtils.startFilterService(context);
        }
    }
}
