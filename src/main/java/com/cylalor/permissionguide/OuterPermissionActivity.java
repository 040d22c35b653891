/*
 * Shows a vendor-specific guide page for one permission and lets the user go on to the matching
 * settings screen. GuideManager starts it with the settings intent in the "intent" extra. That
 * intent's layout_id extra names the guide layout inflated into a ViewStub. The Huawei and Xiaomi
 * layouts are filled with the app name and icon stored in AppPrefs. The setup button starts the
 * settings intent and finishes the activity, while the close button only finishes it.
 */
package com.cylalor.permissionguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

public class OuterPermissionActivity extends Activity {
    private AppPrefs appPrefs;
    /**
     * The settings intent taken from the "intent" extra; it is null when the extra is absent.
     */
    Intent intent;
    /**
     * Stays -1 when no intent arrived or the intent has no layout_id, meaning no guide layout.
     */
    private int layoutId = -1;
    private View.OnClickListener clickListener = new ActionClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appPrefs = new AppPrefs(this);
        this.intent = (Intent) getIntent().getParcelableExtra("intent");
        // With no intent or no layout_id, no content view is set and no buttons are wired, so the
        // activity can only be left with back.
        if (this.intent != null) {
            this.layoutId = this.intent.getIntExtra("layout_id", -1);
            if (this.layoutId != -1) {
                setContentView(R.layout.pg_activity_permission);
                // The guide layout passed with the intent is inflated into the stub
                ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
                // The layout must be set before inflate(), which replaces the stub with the
                // inflated view and returns it.
                stub.setLayoutResource(this.layoutId);
                View customLayoutView = stub.inflate();
                findViewById(R.id.btn_setup).setOnClickListener(this.clickListener);
                findViewById(R.id.close).setOnClickListener(this.clickListener);
                // Only these three layouts get the app name and icon; the two Huawei layouts also
                // format their step text with the app name. Any other layout id is shown exactly
                // as inflated.
                if (this.layoutId == R.layout.pg_dialog_pm_huawei_guide) {
                    ((TextView) customLayoutView.findViewById(R.id.tv_step2)).setText(getString(R.string.pg_permission_guide_huawei_popup_2, this.appPrefs.getAppName()));
                    ((TextView) customLayoutView.findViewById(R.id.tv_appname)).setText(this.appPrefs.getAppName());
                    ((ImageView) customLayoutView.findViewById(R.id.iv_icon)).setImageResource(this.appPrefs.getIcon());
                } else if (this.layoutId == R.layout.pg_dialog_pm_huawei_protect_app_guide) {
                    ((TextView) customLayoutView.findViewById(R.id.tv_step)).setText(getString(R.string.pg_permission_guide_huawei_protect, this.appPrefs.getAppName()));
                    ((TextView) customLayoutView.findViewById(R.id.tv_appname)).setText(this.appPrefs.getAppName());
                    ((ImageView) customLayoutView.findViewById(R.id.iv_icon)).setImageResource(this.appPrefs.getIcon());
                } else if (this.layoutId == R.layout.pg_dialog_pm_xiaomi_guide) {
                    ((TextView) customLayoutView.findViewById(R.id.tv_appname)).setText(this.appPrefs.getAppName());
                    ((ImageView) customLayoutView.findViewById(R.id.iv_icon)).setImageResource(this.appPrefs.getIcon());
                }
            }
        }
    }

    class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_setup) {
                try {
                    // If the settings screen cannot be started, the error is printed and the
                    // activity still finishes.
                    OuterPermissionActivity.this.startActivity(OuterPermissionActivity.this.intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                OuterPermissionActivity.this.finish();
            } else if (view.getId() == R.id.close) {
                OuterPermissionActivity.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
