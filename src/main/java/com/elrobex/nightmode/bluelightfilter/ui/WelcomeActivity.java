/*
 * Shows a splash that, in onCreate, sets a fade transition, then opens MainActivity tagged
 * FROM_SPLASH and finishes. A main-thread handler offers a second route. MSG_START_ANIM runs
 * startAnimation, which fades in the logo, slides a star across and sends two shooting stars
 * diagonally. The end of the star slide sends MSG_START_APP. appStarted lets that message open the
 * main screen only once, while onCreate's direct call does not check it.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;
import com.elrobex.nightmode.bluelightfilter.utils.DebugLog;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;

public class WelcomeActivity extends AppCompatActivity {

    private TextView logoText;
    private ImageView starImage;
    private ImageView leftStar, rightStar;
    /**
     * Both codes are compile-time constants, which lets them serve as case labels in
     * handleMessage.
     */
    private final int MSG_START_ANIM = 0;
    private final int MSG_START_APP = 1;
    private boolean appStarted = false;

    /**
     * Created with no Looper argument, so messages run on the thread that builds the activity.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_ANIM:
                    // Exceptions from startAnimation are caught and printed, so a failed animation
                    // does not crash the handler.
                    try {
                        DebugLog.getInstance().log(WelcomeActivity.this, "Splash handler startAnim");
                        startAnimation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_START_APP:
                    // appStarted turns a repeated MSG_START_APP into a no-op.
                    if (!appStarted) {
                        appStarted = true;
                        DebugLog.getInstance().log(WelcomeActivity.this, "Splash handler startApp");
                        startApp();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        DebugLog.getInstance().log(this,"WelcomeActivity oncreate");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onCreate(savedInstanceState);

        AppUtils.setFullScreen(WelcomeActivity.this,false);
        DebugLog.getInstance().log(this,"跳转主页面");
        startApp();
    }

    private void startAnimation() {
        DebugLog.getInstance().log(this,"Splash 开始动画");
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        logoText.setAlpha(0);
        logoText.setVisibility(View.VISIBLE);
        logoText.animate().alpha(1).setDuration(1000).start();
        // The star slides right by one screen width over 1000 ms, alongside the logo fade; its end
        // is the only place MSG_START_APP is sent.
        starImage.animate().translationX(screenWidth).setDuration(1000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                DebugLog.getInstance().log(WelcomeActivity.this,"Splash onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DebugLog.getInstance().log(WelcomeActivity.this,"Splash onAnimationEnd");
                try {
                    EventTracker.getInstance().sendEvent(WelcomeActivity.this, "开屏页", "动画播放结束", "");
                    handler.sendEmptyMessage(MSG_START_APP);//continue to jump to main page.
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                DebugLog.getInstance().log(WelcomeActivity.this,"Splash onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                DebugLog.getInstance().log(WelcomeActivity.this,"Splash onAnimationRepeat");
            }
        }).start();

        DebugLog.getInstance().log(this,"Splash 开始左侧流星动画");
        // distance is the screen width plus dpToPx of 100, and yOffset is distance divided by
        // 1.26. For example, 1080 px wide with dpToPx giving 300 yields 1380, and 1380 / 1.26 ≈
        // 1095, so each star moves 1380 px left and 1095 px down.
        final int distance = (int) (screenWidth + AppUtils.dpToPx(WelcomeActivity.this, 100));
        final int yOffset = (int) (distance / 1.26);
        leftStar.setVisibility(View.VISIBLE);
        leftStar.setAlpha(0);
        leftStar.animate().alpha(1).setDuration(250).start();
        // Both animate() calls use the view's one ViewPropertyAnimator, and the 250 ms fade,
        // already started, runs at the same time as the 700 ms move.
        leftStar.animate().translationX(-distance)
                .translationY(yOffset)
                .setDuration(700)
                .start();

        // The right star starts 200 ms later and moves the same way over 800 ms, so it trails the
        // left one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DebugLog.getInstance().log(WelcomeActivity.this,"Splash 开始右侧流星动画");
                    rightStar.setVisibility(View.VISIBLE);
                    rightStar.setAlpha(0);
                    rightStar.animate().alpha(1).setDuration(250).start();
                    rightStar.animate().translationX(-distance)
                            .translationY(yOffset)
                            .setDuration(800)
                            .start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * finish takes the splash off the back stack, so back from MainActivity does not return to it.
     */
    private synchronized void startApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.TAG_FROM, MainActivity.FROM_SPLASH);
        startActivity(intent);
        finish();
    }

}
