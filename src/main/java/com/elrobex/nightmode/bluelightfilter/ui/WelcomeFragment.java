/*
 * Shows a switch button; a tap stores last_on_off_type as 1 and reports to the host through
 * OnWelcomeListener.onSwitched. The same report is made when the activity receives the
 * full-screen-ad-close broadcast. That receiver is registered in initData and unregistered in
 * onDestroy. When MainActivity.firstUseHelpShown is set, notifyCallback also logs an analytics
 * event, and in that case it stops if the fragment is detached.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrobex.nightmode.bluelightfilter.BaseFragment;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.utils.Analytics;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {
    private Button switchButton;
    private FrameLayout funnyAdLayout;
    private FrameLayout funnyContainer;
    private ImageView starImage;
    private RelativeLayout starLayout;
    /**
     * May stay null, and notifyCallback then skips the report.
     */
    private OnWelcomeListener callback;

    private Bitmap bitmap;
    private long lastTime = 0;

	@Override
	public int getLayoutId() {
		return R.layout.activity_welcome;
	}

	@Override
	public void initViews() {
        funnyAdLayout = (FrameLayout) getViewById(R.id.ly_funny_ad);
        switchButton = (Button) getViewById(R.id.btn_switch);
        starLayout = (RelativeLayout) getViewById(R.id.ly_star);
        starImage = (ImageView) getViewById(R.id.iv_star);
        funnyContainer = (FrameLayout) getViewById(R.id.ly_funny_container);
	}

    @Override
    public void initData() {
        // Registration happens only while attached, since it needs getActivity(); failures are
        // printed and the button is still wired.
        if (isAdded()) {
            try {
                getActivity().registerReceiver(fullScreenAdReceiver, new IntentFilter("com.popularapp.colorfilter.service.FULL_SCREEN_AD_CLOSE_ACTION"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (starLayout != null) {
                starLayout.setVisibility(View.GONE);
            }
            switchButton.setOnClickListener(this);
        }
    }

    public interface OnWelcomeListener{
        void onSwitched();
    }

    public void setCallback(OnWelcomeListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_switch:
                if (isAdded()) {
                    EventTracker.getInstance().sendEvent(getActivity(), "WelcomeFragment", "点击开关按钮", "");
                    if (!MainActivity.firstUseHelpShown) {
                        EventTracker.getInstance().sendEvent(getActivity(), "WelcomeFragment", "非新用户点击开关按钮", "");
                    }
                    // Value 1 is stored before the callback runs, so the host can read it in
                    // onSwitched.
                    Prefs.putInt(getActivity(), "last_on_off_type", 1);
                    notifyCallback();
                }
                break;
        }
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    private void notifyCallback(){
        if (MainActivity.firstUseHelpShown) {
            // Only this analytics branch checks attachment; with the flag false, the callback is
            // called even when detached, as from the broadcast.
            if (!isAdded()) {
                return;
            }
            Analytics.logEvent(getActivity(), "新用户流失率", "打开蓝光", "");
        }
        if (callback != null) {
            callback.onSwitched();
        }
    }

    @Override
    public void onResume() {
        if (isAdded()) {
            super.onResume();
        }
    }

    /**
     * Returns false in every case.
     */
    public boolean isReady() {
        if (!isAdded()) {
            return false;
        }
        return false;
    }

    /**
     * 全屏广告关闭时通知回调
     */
    private BroadcastReceiver fullScreenAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports a switch just as a button tap does, without setting last_on_off_type.
            notifyCallback();
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Unregisters before super.onDestroy while getActivity() is still available. A
            // failure, such as a receiver that initData never registered, is caught and printed.
            getActivity().unregisterReceiver(fullScreenAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
