/*
 * Keeps a running total in Prefs: each add reads the stored int, treating a missing value as 0,
 * and writes back the sum.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.content.Context;

import com.elrobex.nightmode.bluelightfilter.c.Prefs;

/**
 * Rating points kept in Prefs under rate_count.
 */
public class RateCounter {
    private Context context;

    public RateCounter(Context context) {
        this.context = context;
    }

    public void add(int count) {
        // A negative count lowers the total, and a sum past Integer.MAX_VALUE wraps around under
        // Java int arithmetic.
        Prefs.putInt(context, "rate_count", Prefs.getInt(context, "rate_count", 0) + count);
    }
}
