/*
 * Builds Intents that open manufacturer-specific settings screens for auto-start, permission
 * (including screen overlay) and background-running controls. forDevice matches Build.MANUFACTURER
 * against a fixed list and hands back a PermissionIntentProvider; each provider method returns an
 * Intent or null, and the fallback provider returns null from all three. Providers branch on API
 * level or on a system property read through SystemPropertyReader, and some reuse the shared
 * static helpers for the standard overlay and app-details screens. isIntentResolvable lets a
 * caller check that a result, including null, has a matching activity before starting it.
 */
package com.cylalor.permissionguide;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class VendorIntents {
    /**
     * Returns null below API 23 (M), where the overlay-permission settings action does not exist,
     * so callers must handle a null result.
     */
    public static Intent getOverlayIntentIfSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getOverlayIntent(context) : null;
    }

    /**
     * Reports whether at least one activity answers the intent, querying the PackageManager with
     * no flags. A null intent counts as unresolvable, so provider results, which may be null, can
     * be passed straight in.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }

        final List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);

        return (resolveInfo != null && resolveInfo.size() > 0);
    }

    /**
     * Targets the system app-details screen for this package. From API 9 it uses the standard
     * settings action with a package: URI; on API 8 or lower it names the settings app's details
     * activity directly and passes the package name as an extra. Together the two version checks
     * cover every API level.
     */
    private static Intent getAppDetailsIntent(Context context) {
        final Intent intent = new Intent();

        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity Context, which
        // otherwise throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }

        return intent;
    }

    /**
     * Scopes the overlay-permission screen to this package via a package: URI. Unlike
     * getOverlayIntentIfSupported it does no API check, so it is only meaningful on API 23 and
     * above.
     */
    public static Intent getOverlayIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // Picks the vendor-specific provider; unknown manufacturers get one that returns no intents.
    public static PermissionIntentProvider forDevice() {
        // Manufacturers are compared case-insensitively in this order and the first match wins, so
        // an upper-case or lower-case spelling of the first literal selects the first provider.
        return Build.MANUFACTURER.equalsIgnoreCase("Huawei") ? new HuaweiIntents() :
                Build.MANUFACTURER.equalsIgnoreCase("oppo") ? new OppoIntents() :
                        Build.MANUFACTURER.equalsIgnoreCase("xiaomi") ? new XiaomiIntents() :
                                Build.MANUFACTURER.equalsIgnoreCase("zte") ? new ZteIntents() :
                                        Build.MANUFACTURER.equalsIgnoreCase("meizu") ? new MeizuIntents() :
                                                Build.MANUFACTURER.equalsIgnoreCase("Lenovo") ? new LenovoIntents() :

                                                        new PermissionIntentProvider() {

                                                            @Override
                                                            public Intent getAutoStartSettingsIntent(Context context) {
                                                                return null;
                                                            }

                                                            @Override
                                                            public Intent getPermissionSettingsIntent(Context context) {
                                                                return null;
                                                            }

                                                            @Override
                                                            public Intent getBackgroundSettingsIntent(Context context) {
                                                                return null;
                                                            }
                                                        };
    }

    /**
     * Each method returns an Intent for one kind of settings screen, or null when the provider has
     * none for the current device state.
     */
    public interface PermissionIntentProvider {
        Intent getAutoStartSettingsIntent(Context context);

        Intent getPermissionSettingsIntent(Context context);

        Intent getBackgroundSettingsIntent(Context context);
    }

    /**
     * The three interface methods are gated on the ROM version property starting with V3 and
     * return null otherwise, then choose an activity by API level.
     */
    public static class OppoIntents implements PermissionIntentProvider {

        @Override
        public Intent getAutoStartSettingsIntent(Context context) {
            final String versionNumber = SystemPropertyReader.getSystemProperty("ro.build.version.opporom");
            // The check is a prefix match, so a value of V3.0 passes while V2.1 returns null.
            if (!versionNumber.startsWith("V3")) return null;

            // From API 23 the newer startup-app activity is used, and below it the older startup
            // list activity; both are in the same package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return getStartupAppIntent();
            }
            else {
                return getStartupListIntent();
            }
        }

        @Override
        public Intent getPermissionSettingsIntent(Context context) {
            final String versionNumber = SystemPropertyReader.getSystemProperty("ro.build.version.opporom");
            if (!versionNumber.startsWith("V3")) return null;

            // On API 23 and above this delegates to the standard overlay settings screen; older
            // versions get the vendor float-window list instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return getOverlayIntent(context);
            } else {
                return getFloatWindowIntent();
            }
        }

        @Override
        public Intent getBackgroundSettingsIntent(Context context) {
            // Background settings reuse the per-app permission screen, so they share its V3 gate.
            return getAppPermissionIntent(context);
        }

        public Intent getAppPermissionIntent(Context context) {
            final String versionNumber = SystemPropertyReader.getSystemProperty("ro.build.version.opporom");

            if (!versionNumber.startsWith("V3")) {
                return null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 and above fall back to the generic app-details screen; earlier versions
                // open the vendor permission manager.
                return getAppDetailsIntent(context);
            } else {
                return getPermissionManagerIntent();
            }
        }

        public Intent getPermissionManagerIntent() {
            final Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return intent.setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.PermissionManagerActivity"));
        }

        public Intent getOverlayIntent(Context context) {
            // The API check is repeated inside getOverlayIntentIfSupported, so this yields null
            // below API 23.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? VendorIntents.getOverlayIntentIfSupported(context) : null;
        }

        public Intent getFloatWindowIntent() {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
            return intent;
        }

        public Intent getStartupListIntent() {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            return intent;
        }

        public Intent getStartupAppIntent() {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity");
            return intent;
        }
    }

    public static class HuaweiIntents implements PermissionIntentProvider {

        /**
         * Maps the system property to a short token. Values with the first prefix checked become
         * e3 and the second become e5, and anything else is returned unchanged, so the switches
         * below can also match a raw value such as 1.0.
         */
        public static String getEmuiVersion() {
            String emuiPropertyValue = SystemPropertyReader.getSystemProperty("ro.build.version.emui");
            String emuiVersion;

            if (emuiPropertyValue.startsWith("EmotionUI_3")) {
                emuiVersion = "e3";
            } else if (emuiPropertyValue.startsWith("EmotionUI_5")) {
                emuiVersion = "e5";
            } else {
                emuiVersion = emuiPropertyValue;
            }

            return emuiVersion;
        }

        @Override
        public Intent getAutoStartSettingsIntent(Context context) {
            // e3 opens the boot-start activity and e5 the startup list. Any other token gets the
            // vendor package's launch intent, which is null if that package has no launcher entry.
            switch (getEmuiVersion()) {
                case "e3":
                    return getBootStartIntent();
                case "e5":
                    return getStartupListIntent();
                default:
                    return getLaunchIntent(context);
            }
        }

        /**
         * e3 uses the launch intent, which may be null; 1.0 uses the generic app-details screen;
         * e5 and every other value use the permission manager activity.
         */
        public Intent getEmuiIntent(Context context) {
            String uiVersion = getEmuiVersion();
            switch (uiVersion) {
                case "e3":
                    return getLaunchIntent(context);
                case "e5":
                    return getPermissionManagerIntent();
                case "1.0":
                    return getAppDetailsIntent(context);
                default:
                    return getPermissionManagerIntent();
            }
        }

        @Override
        public Intent getPermissionSettingsIntent(Context context) {
            Intent intent;
            // On API 23 and above, the standard overlay screen for this package is used whatever
            // the version token is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else {
                intent = getEmuiIntent(context);
                // getEmuiIntent returns null when the e3 launch intent is unavailable, so the
                // layout extra is only attached to an actual intent.
                if (intent != null) {
                    intent.putExtra("layout_id", R.layout.pg_dialog_pm_huawei_guide);
                }
            }

            return intent;
        }

        @Override
        public Intent getBackgroundSettingsIntent(Context context) {
            // Only e3 gets the protect-app screen with its layout extra; e5 and every other token
            // get the same activity without the extra.
            switch (getEmuiVersion()) {
                case "e3":
                    return getProtectAppIntent();
                case "e5":
                    return getLauncherIntent();
                default:
                    return getLauncherIntent();
            }
        }

        private static Intent getProtectAppIntent() {
            final Intent intent = new Intent("android.intent.action.MAIN");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The layout_id extra carries a layout resource id with the intent; this is the only
            // difference from getLauncherIntent.
            intent.putExtra("layout_id", R.layout.pg_dialog_pm_huawei_protect_app_guide);
            intent.setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
            );
            return intent;
        }

        private static Intent getBootStartIntent() {
            final Intent intent = new Intent("android.intent.action.MAIN");

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");

            return intent;
        }

        public static Intent getStartupListIntent() {
            final Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // setClassName below also sets the component, and setPackage additionally limits
            // resolution to that package.
            intent.setPackage("com.huawei.systemmanager");
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");

            return intent;
        }

        private static Intent getLaunchIntent(Context context) {
            // Returns null when the package is not installed or has no launcher activity, and that
            // null propagates to the callers above.
            final Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
            if (intent == null) {
                return null;
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
        }

        private static Intent getPermissionManagerIntent() {
            Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setPackage("com.huawei.systemmanager");
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity");

            return intent;
        }

        private static Intent getLauncherIntent() {
            final Intent intent = new Intent("android.intent.action.MAIN");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");

            return intent;
        }
    }

    /**
     * Auto-start and background screens are fixed components; the permission screen is the generic
     * overlay intent, null below API 23.
     */
    public static class LenovoIntents implements PermissionIntentProvider {
        @Override
        public Intent getAutoStartSettingsIntent(Context context) {
            final Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.lenovo.security",
                    "com.lenovo.security.purebackground.PureBackgroundActivity");
            return intent;
        }

        @Override
        public Intent getPermissionSettingsIntent(Context context) {
            return getOverlayIntentIfSupported(context);
        }

        @Override
        public Intent getBackgroundSettingsIntent(Context context) {
            final Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The $ names a nested activity class by its binary name, the form setClassName
            // expects.
            intent.setClassName("com.lenovo.powersetting",
                    "com.lenovo.powersetting.ui.Settings$HighPowerApplicationsActivity");
            return intent;
        }
    }

    /**
     * All three methods open the same action-based security screen for this package; only the
     * permission variant adds a layout_id extra.
     */
    public static class MeizuIntents implements PermissionIntentProvider {

        public Intent getSecurityIntent(Context context) {
            final Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(0);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The target screen learns which app to show from the packageName extra.
            intent.putExtra("packageName", context.getPackageName());
            return intent;
        }

        @Override
        public Intent getAutoStartSettingsIntent(Context context) {
            return getSecurityIntent(context);
        }

        @Override
        public Intent getPermissionSettingsIntent(Context context) {
            return getSecurityIntent(context).putExtra("layout_id", R.layout.pg_dialog_pm_meizu_guide);
        }

        @Override
        public Intent getBackgroundSettingsIntent(Context context) {
            return getSecurityIntent(context);
        }
    }

    public static class XiaomiIntents implements PermissionIntentProvider {

        /**
         * V5 gets the generic app-details screen; V8 and any other value, including an
         * unrecognised one, get the permission-editor action for this package.
         */
        public Intent getVersionAwareIntent(Context context) {
            String versionName = SystemPropertyReader.getSystemProperty("ro.miui.ui.version.name");

            Intent intent;
            switch (versionName) {
                case "V5":
                    intent = getV5AppDetailsIntent(context);
                    break;
                case "V8":
                    intent = getPermEditorIntent(context);
                    break;
                default:
                    intent = getPermEditorIntent(context);
            }

            return intent;
        }

        @Override
        public Intent getAutoStartSettingsIntent(Context context) {
            // The V8 case and the default return the same auto-start activity, so the result does
            // not depend on the property value.
            String versionName = SystemPropertyReader.getSystemProperty("ro.miui.ui.version.name");

            Intent intent;
            switch (versionName) {
                case "V8":
                    intent = getAutoStartIntent();
                    break;
                default:
                    intent = getAutoStartIntent();
            }

            return intent;
        }

        @Override
        public Intent getPermissionSettingsIntent(Context context) {
            String versionName = SystemPropertyReader.getSystemProperty("ro.miui.ui.version.name");

            Intent intent = getVersionAwareIntent(context);
            // The layout extra is added only for V5, matching the app-details branch chosen in
            // getVersionAwareIntent; a value of V8 returns the permission editor with no extra.
            if (versionName.equals("V5")) {
                intent.putExtra("layout_id", R.layout.pg_dialog_pm_xiaomi_guide);
            }

            return intent;
        }

        @Override
        public Intent getBackgroundSettingsIntent(Context context) {
            final Intent intent = new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", context.getPackageName());
            // The label from loadLabel is passed as a CharSequence extra alongside the package
            // name.
            intent.putExtra("package_label", context.getApplicationInfo().loadLabel(context.getPackageManager()));
            return intent;
        }

        private static Intent getPermEditorIntent(Context context) {
            // An action string, not a component, selects the target, and extra_pkgname names this
            // package.
            final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.addFlags(0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("extra_pkgname", context.getPackageName());
            return intent;
        }

        private static Intent getAutoStartIntent() {
            final Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
            return intent;
        }

        // v5
        public static Intent getV5AppDetailsIntent(Context context) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            return intent;
        }
    }

    /**
     * Auto-start names a fixed security component, and permissions use an action with no package
     * data. Background settings always return null.
     */
    public static class ZteIntents implements PermissionIntentProvider {

        @Override
        public Intent getAutoStartSettingsIntent(Context context) {
            final Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("cn.nubia.security", "cn.nubia.security.NubiaSecurity"));
            return intent;
        }

        @Override
        public Intent getPermissionSettingsIntent(Context context) {
            final Intent intent = new Intent();

            intent.setAction("com.zte.heartyservice.intent.action.startActivity.PERMISSION_SCANNER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return intent;
        }

        @Override
        public Intent getBackgroundSettingsIntent(Context context) {
            return null;
        }
    }
}
