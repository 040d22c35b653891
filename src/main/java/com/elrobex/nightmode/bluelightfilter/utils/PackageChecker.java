/*
 * Reports whether a given mail app is installed by scanning the full installed package list for
 * one exact package name. A single lazily created instance is handed out through the synchronized
 * getInstance. Both checks run the same loop, and any Exception or Error during the scan is
 * printed and reported as not installed.
 */
package com.elrobex.nightmode.bluelightfilter.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;

@SuppressLint({"NewApi"})
public class PackageChecker {
    private static PackageChecker instance;

    private PackageChecker() {
    }

    public static synchronized PackageChecker getInstance() {
        if (instance == null) {
            instance = new PackageChecker();
        }
        return instance;
    }

    public boolean hasGmailInstalled(Context ctx) {
        try {
            // GET_UNINSTALLED_PACKAGES also lists packages that were removed but whose data was
            // kept, so such an app still counts as found here.
            List<PackageInfo> packages = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            if (packages != null && packages.size() > 0) {
                for (PackageInfo pi : packages) {
                    // The empty check skips entries with no package name before the exact,
                    // case-sensitive comparison.
                    if (!TextUtils.isEmpty(pi.packageName) && pi.packageName.equals("com.google.android.gm")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

    // Runs the same scan as hasGmailInstalled but matches the com.android.email package name
    // instead.
    public boolean hasEmailInstalled(Context ctx) {
        try {
            List<PackageInfo> packages = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            if (packages != null && packages.size() > 0) {
                for (PackageInfo pi : packages) {
                    if (!TextUtils.isEmpty(pi.packageName) && pi.packageName.equals("com.android.email")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }
}
