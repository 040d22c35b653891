/*
 * Cycles the device ringer through silent, vibrate and normal, logging each change as a tracking
 * event. The position in the cycle lives in the static modeIndex, which every caller in the
 * process shares and which starts at 0, so the first successful switch moves to vibrate. On
 * Android N and later the switch requires notification-policy access. Without it, system dialogs
 * are closed and the access settings screen is opened instead of changing the mode.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

public class RingerModeHelper {

    public static int modeIndex = 0;

    // 0 silent mode  1 vibrate mode  2 normal mode
    public static int switchRingerMode(Context context) {
        // Stays -1 when the settings screen is opened instead, so callers can tell no mode was
        // applied; otherwise the new index is returned.
        int newMode = -1;

        NotificationManager notificationManager = (NotificationManager) context
                .getApplicationContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !notificationManager.isNotificationPolicyAccessGranted()) {
            try {
                context.sendBroadcast(new Intent(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Intent intent = new Intent(
                        "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            modeIndex++;
            // Wraps after normal: from 2, the next call goes to 0, silent.
            if (modeIndex > 2) {
                modeIndex = 0;
            }
            switch (modeIndex) {
                case 0:
                    setSilentMode(context);
                    break;
                case 1:
                    setVibrateMode(context);
                    break;
                case 2:
                    setNormalMode(context);
                    break;
                default:
                    break;
            }
            newMode = modeIndex;
        }

        return newMode;
    }

    public static void setSilentMode(Context context) {
        try {
            // The event is logged before the ringer change, so it is recorded even when setting
            // the mode throws; the exception is only printed.
            EventTracker.getInstance().logEvent(context, "FilterService", "切换情景模式", "silent");
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setNormalMode(Context context) {
        try {
            EventTracker.getInstance().logEvent(context, "FilterService", "切换情景模式", "normal");
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    public static void setVibrateMode(Context context) {
        try {
            EventTracker.getInstance().logEvent(context, "FilterService", "切换情景模式", "vibrate");
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getRingerMode(Context c) {
        int mode = 0;
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // A failure leaves 0, which equals AudioManager.RINGER_MODE_SILENT.
            mode = am.getRingerMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mode;
    }

}
