/*
 * Sends the user to a screen where the overlay permission can be granted, trying the vendor's
 * screen first and falling back to the system one.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.content.Intent;

import com.cylalor.permissionguide.VendorIntents;

public class PermissionUtils {

    /**
     * Opens the vendor's permission screen, or the system overlay screen when the vendor has none
     * that resolves.
     */
    public static void openPermissionSetting(Context context) {
        Intent intent = VendorIntents.forDevice().getPermissionSettingsIntent(context);
        if (!VendorIntents.isIntentResolvable(context, intent)) {
            intent = VendorIntents.getOverlayIntent(context);
        }
        // NEW_TASK is needed because context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
