/*
 * Singleton facade whose three methods do exactly the same thing: each passes category, action and
 * label unchanged to Analytics.logEvent.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;

/**
 * Every event goes on to Analytics.logEvent; the three names are kept for their callers.
 */
public class EventTracker {
    private static EventTracker instance;

    /**
     * synchronized makes concurrent first calls share one instance.
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void logEvent(Context context, String category, String action, String label) {
        Analytics.logEvent(context, category, action, label);
    }

    public void track(Context context, String category, String action, String label) {
        Analytics.logEvent(context, category, action, label);
    }

    public void sendEvent(Context context, String category, String action, String label) {
        Analytics.logEvent(context, category, action, label);
    }
}
