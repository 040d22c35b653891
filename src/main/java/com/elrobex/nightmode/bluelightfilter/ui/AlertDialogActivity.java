package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.Intent;
import android.util.Log;

import com.elrobex.nightmode.bluelightfilter.R;

/**
 * Shows no views of its own. It runs the inherited permission check and finishes on either
 * outcome.
 */
public class AlertDialogActivity extends MediaPermissionActivity {
    @Override
    public int getLayoutId() {
        return R.layout.layout_trans;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {
        Log.e("--permission--", "-initViews-");
        checkPermission();
    }

    /**
     * Reports a granted permission to the color service as command 12. The caller's from_activity
     * flag is forwarded and defaults to false when absent.
     */
    private void openAppSettings() {
        Intent in = new Intent("com.popularapp.colorfilter.service.color");
        in.putExtra("command", 12);
        in.putExtra("has_permission", true);
        in.putExtra("from_activity", getIntent().getBooleanExtra("from_activity", false));
        sendBroadcast(in);
        finish();
    }

    @Override
    protected void onPermissionGranted() {
        openAppSettings();
    }

    @Override
    protected void onPermissionDenied() {
        // A denial finishes without any broadcast.
        finish();
    }
}
