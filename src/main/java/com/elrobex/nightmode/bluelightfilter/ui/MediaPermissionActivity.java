/*
 * Abstract base activity that takes the user through getting the camera permission before the
 * subclass's hooks run. checkPermission is the entry point: it reads the API level, stored prefs
 * flags and PermissionHelper's view of the permission, then either calls onPermissionGranted at
 * once or shows an explanatory dialog. The dialog's OK button starts one of three paths: the
 * runtime request, the app settings screen, or a direct grant callback. Runtime results reach the
 * system callback onRequestPermissionsResult. That callback passes them to the request kept in
 * permissionRequest, which then calls onPermissionGranted or onPermissionDenied in the subclass.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.myview.ThemedAlertDialog;
import com.elrobex.nightmode.bluelightfilter.utils.callback.PermissionHelper;
import com.elrobex.nightmode.bluelightfilter.utils.callback.Worker;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;
import com.elrobex.nightmode.bluelightfilter.vendor.VendorChecker;

public abstract class MediaPermissionActivity extends BaseActivity {
    /**
     * Holds the latest runtime request so onRequestPermissionsResult can hand the system result to
     * it; it is null until askPermissionIfNot first makes a request.
     */
    private PermissionHelper.PermissionRequest permissionRequest;

    /**
     * The granted and denied Workers are attached before request() is sent, so the result always
     * has a place to go. The caller must keep the returned object, because results come back
     * through onRequestPermissionsResult.
     */
    private PermissionHelper.PermissionRequest requestPermission(int requestCode, String... permissions) {
        PermissionHelper.PermissionRequest request = PermissionHelper.with(this).permissions(permissions);
        request.onGranted(new Worker() {
            @Override
            protected void execute() {
                onPermissionGranted();
            }
        }).onDenied(new Worker() {
            @Override
            protected void execute() {
                onPermissionDenied();
            }
        }).request(requestCode);
        return request;
    }

    /**
     * isResultToSetting chooses between the settings screen and the in-app request. When
     * hasPermission is false, OK skips both and reports the permission as granted.
     */
    private void showCameraPermissionDialog(final boolean isResultToSetting, final boolean hasPermission) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_flashlight_permission, null);
        ThemedAlertDialog.ThemedDialogBuilder themedDialogBuilder = new ThemedAlertDialog.ThemedDialogBuilder(this);
        themedDialogBuilder.setView(view);
        final AlertDialog alertDialog = themedDialogBuilder.create();
        TextView okButton = (TextView) view.findViewById(R.id.tv_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().sendEvent(MediaPermissionActivity.this, "Camera权限点击", "", "");
                alertDialog.dismiss();
                if (hasPermission) {
                    askPermissionIfNot(isResultToSetting);
                } else {
                    onPermissionGranted();
                }
            }
        });
        // The dialog cannot be cancelled, so only OK closes it, and one of the paths in the click
        // listener always runs.
        alertDialog.setCancelable(false);
        alertDialog.show();

        // The width is the screen width minus whatever dpToPx returns for 40. For example, if that
        // value is 120 on a 1080 px wide screen, the dialog is 960 px wide and its height wraps
        // its content.
        int dialogWidth = getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(this, 40.0F);
        alertDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void askPermissionIfNot(boolean isResultToSetting) {
        Log.e("-askPermissionIfNot-", "--askPermissionIfNot");
        // No result comes back from the settings screen, so the denied hook runs as soon as the
        // screen is opened. The subclass can call checkPermission again later to re-check.
        if (isResultToSetting) {
            openAppSettings();
            onPermissionDenied();
            return;
        }
        // Each call replaces any earlier request, so only the latest request receives results.
        permissionRequest = requestPermission(7001, Manifest.permission.CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result arrived for a request made here, so the user has now seen the system prompt.
        // Clearing the flag makes later checkPermission calls ask isPermanentlyDenied first.
        if (permissionRequest != null) {
            Prefs.putBoolean(MediaPermissionActivity.this, "first_time_ask_permission", false);
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the system details screen for this app, using a package: URI built from
     * getPackageName.
     */
    private void openAppSettings() {
        Intent showAppIntent = new Intent();
        showAppIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        showAppIntent.setData(uri);
        startActivity(showAppIntent);
    }

    public void checkPermission() {
        // Below API 23 no runtime request exists. The dialog then shows once per install, and only
        // for manufacturers that VendorChecker lists. The flag is stored before showing so the
        // dialog never repeats.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !Prefs.getBoolean(this, "has_test_led", false)
                && VendorChecker.isListedBrand(Build.MANUFACTURER)) {
            Prefs.putBoolean(this, "has_test_led", true);
            showCameraPermissionDialog(false, false);
        } else {
            // On API 23 and above, and on older devices once the pre-23 dialog has been shown, the
            // decision depends only on whether the camera permission is held now.
            if (!PermissionHelper.with(this).hasPermission(Manifest.permission.CAMERA)) {
                // The flag defaults to true until a permission result has arrived. Until then the
                // dialog leads straight to the runtime request.
                if (Prefs.getBoolean(this, "first_time_ask_permission", true)) {
                    showCameraPermissionDialog(false, true);
                } else {
                    if (!PermissionHelper.with(this).isPermanentlyDenied(new String[]{Manifest.permission.CAMERA})) {
                        showCameraPermissionDialog(false, true);
                    } else {
                        // can no longer be asked in-app, send the user to the system settings
                        showCameraPermissionDialog(true, true);
                    }
                }
            } else {
                // The permission is already held, so no dialog is shown.
                onPermissionGranted();
            }
        }
    }

    /**
     * Runs from the dialog when hasPermission is false, from PermissionHelper after a grant, or
     * directly from checkPermission when the permission is already held.
     */
    protected abstract void onPermissionGranted();

    /**
     * Runs from PermissionHelper after a denial and right after the settings screen is opened.
     */
    protected abstract void onPermissionDenied();
}
