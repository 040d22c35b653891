/*
 * Singleton that opens a URL, from the given activity, in whatever app handles ACTION_VIEW for it.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MarketOpener {
    private static MarketOpener instance;

    public static synchronized MarketOpener getInstance() {
        if (instance == null) {
            instance = new MarketOpener();
        }
        return instance;
    }

    /**
     * Throws ActivityNotFoundException when nothing can show the URL; the caller catches it.
     */
    public void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
