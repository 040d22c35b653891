/*
 * Holds a static tracking ID array and a mutable debug flag.
 */
package com.elrobex.nightmode.bluelightfilter.c;

public class AnalyticsIds {

    public static final String[] trackingIds = {
            "YOUR_TRACKING_ID_1", "YOUR_TRACKING_ID_2"
    };

    public static boolean debugMode = false;
}
