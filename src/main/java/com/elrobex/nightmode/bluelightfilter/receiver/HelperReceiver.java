/*
 * Hands every broadcast it gets, whatever its action, to ServiceChecker.ensureRunning; the intent
 * itself is never read.
 */
package com.elrobex.nightmode.bluelightfilter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrobex.nightmode.bluelightfilter.service.ServiceChecker;

public class HelperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceChecker.ensureRunning(context);
    }
}
