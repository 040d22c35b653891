package com.elrobex.nightmode.bluelightfilter.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.elrobex.nightmode.bluelightfilter.c.Prefs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OverlayPermission {
    public static boolean canDrawOverlays(Context context) {
        Context context2 = context.getApplicationContext();
        // Starts as true. Below API 19 nothing is checked, so true is returned.
        boolean b = true;
        if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT >= 19) {
            // On API 19–22 the check calls AppOpsManager.checkOpNoThrow by reflection, and only
            // mode 0 (MODE_ALLOWED) counts as granted. Any caught reflection failure leaves the
            // result true.
            AppOpsManager manager = (AppOpsManager) context2.getSystemService("appops");
            try {
                Class clazz = AppOpsManager.class;
                Class[] parameterType = new Class[]{Integer.TYPE, Integer.TYPE, String.class};
                Method method = null;
                if (Build.VERSION.SDK_INT >= 19) {
                    method = clazz.getMethod("checkOpNoThrow", parameterType);
                }
                method.setAccessible(true);
                // op 24 is OP_SYSTEM_ALERT_WINDOW
                Object[] objArr = new Object[3];
                objArr[0] = Integer.valueOf(24);
                // Outside a binder call this is the app's own uid.
                objArr[1] = Integer.valueOf(Binder.getCallingUid());
                objArr[2] = context2.getPackageName();
                b = ((Integer) method.invoke(manager, objArr)).intValue() == 0 ? true : false;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e2) {
                e2.printStackTrace();
            } catch (ClassCastException e3) {
                e3.printStackTrace();
            } catch (IllegalAccessException e4) {
                e4.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            b = Settings.canDrawOverlays(context2);
        }
        return b;
    }

    // 2038 = TYPE_APPLICATION_OVERLAY, 2006 = TYPE_SYSTEM_OVERLAY, 2005 = TYPE_TOAST
    public static int getOverlayWindowType(Context context) {
        boolean b = true;
        // API 26+ always gets 2038, whatever the permission or preference. Below that, 2006 is
        // used only when the overlay is allowed and use_system_overlay is off. Otherwise 2005 is
        // used.
        if (Build.VERSION.SDK_INT >= 26) {
            return 2038;
        }
        if (!canDrawOverlays(context)) {
            b = false;
        }
        if (!Prefs.getBoolean(context, "use_system_overlay", false)) {
            return b ? 2006 : 2005;
        }
        return 2005;
    }
}
