/*
 * Runs the inherited permission check once its data is set up and closes itself on either outcome.
 * On a grant it first broadcasts command 12 with has_permission set, using the same action and
 * command that FlashActivity sends.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.Intent;
import android.util.Log;

import com.elrobex.nightmode.bluelightfilter.R;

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

    private void reportPermissionGranted() {
        Intent intent = new Intent("com.popularapp.colorfilter.service.color");
        intent.putExtra("command", 12);
        intent.putExtra("has_permission", true);
        // Passes on the launching intent's from_activity flag, or false when that extra is absent.
        intent.putExtra("from_activity", getIntent().getBooleanExtra("from_activity", false));
        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onPermissionGranted() {
        reportPermissionGranted();
    }

    @Override
    protected void onPermissionDenied() {
        finish();
    }
}
