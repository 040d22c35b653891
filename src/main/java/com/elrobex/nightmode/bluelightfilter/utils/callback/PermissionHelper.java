/*
 * Wraps one activity for runtime permission checks. with() makes a helper, permissions() starts a
 * request, onGranted and onDenied attach Workers, and request() either runs the granted Worker on
 * the spot or calls ActivityCompat.requestPermissions. The request keeps its request code, so the
 * result callback the activity forwards ignores codes that belong to other requests. Each outcome
 * runs at most one Worker, and a Worker left unset is skipped.
 */
package com.elrobex.nightmode.bluelightfilter.utils.callback;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions for one activity. A request runs its granted Worker at once when everything
 * is already granted; otherwise it asks the system and the activity must pass the result on to
 * onRequestPermissionsResult.
 */
public class PermissionHelper {
    private Activity activity;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when a permission is not granted and the system will no longer show its request.
     */
    public boolean isPermanentlyDenied(String[] permissions) {
        for (String permission : permissions) {
            // shouldShowRequestPermissionRationale is also false before a permission has ever been
            // requested, so a permission that was never asked for counts here as well.
            if (!hasPermission(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public PermissionRequest permissions(String... permissions) {
        return new PermissionRequest(permissions);
    }

    /**
     * An inner class, so it can use the outer activity and hasPermission.
     */
    public class PermissionRequest extends PermissionResultCallback {
        private String[] permissions;
        private int requestCode;
        private Worker granted;
        private Worker denied;

        private PermissionRequest(String[] permissions) {
            this.permissions = permissions;
        }

        public PermissionRequest onGranted(Worker worker) {
            granted = worker;
            return this;
        }

        public PermissionRequest onDenied(Worker worker) {
            denied = worker;
            return this;
        }

        public void request(int requestCode) {
            this.requestCode = requestCode;
            // One missing permission is enough to request the whole array, including entries
            // already granted, so the system's result covers all of them.
            for (String permission : permissions) {
                if (!hasPermission(permission)) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    return;
                }
            }
            // Reached only when nothing is missing, which includes an empty array. The granted
            // Worker then runs synchronously and no result callback follows.
            run(granted);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A result for another request code belongs to another request and is ignored.
            if (requestCode != this.requestCode) {
                return;
            }
            // An empty result array counts as denied. Otherwise every entry must be
            // PERMISSION_GRANTED for the granted Worker to run.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            run(allGranted ? granted : denied);
        }

        private void run(Worker worker) {
            if (worker != null) {
                worker.execute();
            }
        }
    }
}
