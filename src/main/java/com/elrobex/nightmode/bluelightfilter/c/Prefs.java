/*
 * Static helpers that read and write typed values in the default preferences given by
 * MultiprocessPreferences, fetching that store again on every call. Each setter opens an editor,
 * writes one key and calls apply, so values are written one key at a time. isNewUser builds a
 * one-shot first-run check on top of the string getter and setter.
 */
package com.elrobex.nightmode.bluelightfilter.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elrobex.nightmode.bluelightfilter.utils.MultiprocessPreferences;

public class Prefs {

    public static int defaultFilterCapacity = 30;

    public static SharedPreferences getPrefs(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = getPrefs(context);
        return sp.getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = getPrefs(context);
        return sp.getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = getPrefs(context);
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * Unlike the other setters, this one holds the Prefs class lock, so concurrent putBoolean
     * calls run one at a time.
     */
    public static synchronized void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences sp = getPrefs(context);
        return sp.getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putLong(key, value).apply();
    }

    /**
     * Returns true only while the stored value is absent or "yes", and then writes "no". After
     * that, every later call reads "no" and returns false.
     */
    public static boolean isNewUser(Context context) {
        boolean isNew = TextUtils.equals(Prefs.getString(context, "is_new_user", "yes"), "yes");
        if (isNew) {
            Prefs.putString(context, "is_new_user", "no");
        }
        return isNew;
    }
}
