/*
 * Decides whether the app may draw over other apps and which window type an overlay should use. On
 * API 19 through 22 it asks AppOpsManager through reflection, and on API 23 and later it uses
 * Settings.canDrawOverlays. Below API 19 it assumes permission is granted. getOverlayWindowType
 * relies on canDrawOverlays only before API 26 and combines it with the use_system_overlay
 * preference.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.elrobex.nightmode.bluelightfilter.c.Prefs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OverlayPermission {
    public static boolean canDrawOverlays(Context context) {
        Context appContext = context.getApplicationContext();
        // Starts as true, so pre-API 19 devices and any caught reflection failure below both count
        // as granted.
        boolean granted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class clazz = AppOpsManager.class;
                Class[] parameterType = new Class[]{Integer.TYPE, Integer.TYPE, String.class};
                Method method = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // checkOpNoThrow is looked up with an (int, int, String) signature, and the
                    // mode it returns is compared with MODE_ALLOWED below.
                    method = clazz.getMethod("checkOpNoThrow", parameterType);
                }
                method.setAccessible(true);
                // op 24 is OP_SYSTEM_ALERT_WINDOW
                Object[] args = new Object[3];
                args[0] = 24;
                // Outside an incoming binder call, Binder.getCallingUid returns this process's own
                // uid, which is the uid the op is checked for.
                args[1] = Binder.getCallingUid();
                args[2] = appContext.getPackageName();
                // Only MODE_ALLOWED counts as granted; any other mode returned yields false.
                granted = ((Integer) method.invoke(manager, args)).intValue() == AppOpsManager.MODE_ALLOWED;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.canDrawOverlays(appContext);
        }
        return granted;
    }

    public static int getOverlayWindowType(Context context) {
        boolean canDraw = true;
        // API 26+ always gets TYPE_APPLICATION_OVERLAY, whatever the permission or preference.
        // Below that, TYPE_SYSTEM_OVERLAY is used only when the overlay is allowed and
        // use_system_overlay is off. Otherwise TYPE_TOAST is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (!canDrawOverlays(context)) {
            canDraw = false;
        }
        if (!Prefs.getBoolean(context, "use_system_overlay", false)) {
            return canDraw ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
        }
        return WindowManager.LayoutParams.TYPE_TOAST;
    }
}
