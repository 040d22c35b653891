/*
 * A bound service that does no work of its own: its binder returns the service object itself, so a
 * client in the same process can call methods such as startForeground and stopForeground on it
 * directly. onBind and onDestroy only log.
 */
package com.elrobex.nightmode.bluelightfilter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class HelperNotificationKillerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("NotificationKiller", "NotificationKiller: onBind()");
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("NotificationKiller", "NotificationKiller: onDestroy()");
    }

    /**
     * Returning the service object works only for clients in the same process.
     */
    public class LocalBinder extends Binder
    {
        public HelperNotificationKillerService getService()
        {
            return HelperNotificationKillerService.this;
        }
    }
}
