/*
 * Opens the file name the default preference helper uses, the package name plus _preferences, with
 * the deprecated MODE_MULTI_PROCESS flag. That flag makes reads reload after another process has
 * written.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file, opened so that the service processes see each other's writes.
 */
public class MultiprocessPreferences {

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }
}
