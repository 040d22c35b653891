/*
 * Drives the phone's flashlight through the shared FlashManager instance. The light turns on as
 * soon as data is set up, and two buttons toggle either a steady light or a blinking SOS loop.
 * Every state change is mirrored to the on-screen switch and sent out as a broadcast. A partial
 * wake lock is held from creation to destruction, and an incoming broadcast with data false closes
 * the screen from outside. After the window first gains focus, shooting-star images are added to
 * the opening layout and slid diagonally across it; onDestroy stops the light, releases the camera
 * and cancels those animations.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.e.FlashManager;
import com.elrobex.nightmode.bluelightfilter.model.ShootingStar;
import com.elrobex.nightmode.bluelightfilter.utils.Analytics;
import com.elrobex.nightmode.bluelightfilter.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class FlashActivity extends BaseActivity implements View.OnClickListener {


    @Override
    public int getLayoutId() {
        return R.layout.layout_flash;
    }

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU running
     * while this screen exists.
     */
    PowerManager.WakeLock wakeLock;
    private ImageView lightImage;
    private ImageButton switchButton;
    private FloatingActionButton sosButton;
    private FloatingActionButton closeButton;
    private SurfaceView surfaceView;
    private RelativeLayout openingLayout;
    private LinearLayout lightBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashLight");
        wakeLock.acquire();

    }

    @Override
    public void initViews() {
        lightImage = (ImageView) findViewById(R.id.light);
        switchButton = (ImageButton) findViewById(R.id.btn_light_switch);
        switchButton.setOnClickListener(this);
        switchTextOff = (TextView) findViewById(R.id.switch_text_off);
        switchTextOn = (TextView) findViewById(R.id.switch_text_on);
        sosButton = (FloatingActionButton) findViewById(R.id.btn_sos);
        sosButton.setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        closeButton = (FloatingActionButton) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        openingLayout = (RelativeLayout) findViewById(R.id.ly_opening);
        lightBody = (LinearLayout) findViewById(R.id.light_body);
    }

    @Override
    public void initData() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.popularapp.colorfilter.service.OPEN_CLOSE_FLASH_ACTION");
        registerReceiver(finishReceiver, intentFilter);


        // Relies on initViews having found surfaceView; FlashManager gets the surface before the
        // support check and before any turnOn call.
        surfaceHolder = surfaceView.getHolder();
        sosButton.setBackgroundTintList(ColorStateList.valueOf(0xFF5F6166));
        FlashManager.getInstance().setSurface(surfaceView);

        // On devices without flash support the activity closes at once; the receiver registered
        // above is still removed in onDestroy.
        if (!FlashManager.getInstance().isSupported()) {
            finish();
        } else {
            turnOn();
            updateSwitch(true);
        }
    }

    @Override
    protected void onResume() {
        initData2();
        if (adManager != null) {
            adManager.a();
        }
        Log.e("page", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.b();
        }
        Log.e("page", "onPause");
        super.onPause();
    }

    private void initData2() {
    }

    LinearLayout adLayout;
    com.zjsoft.baseadlib.a.a.a_2 adManager;
    /**
     * lightOn tracks only the steady light, while sosRunning tracks the blink loop; the switch
     * counts as on when either is true.
     */
    private boolean lightOn;
    private TextView switchTextOff;
    private TextView switchTextOn;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_light_switch:
                // Either mode counts as on, so the switch stops whichever one runs; stopSos turns
                // the light off itself.
                if (lightOn || sosRunning) {
                    if (sosRunning) {
                        stopSos();
                    } else {
                        turnOff();
                    }
                    updateSwitch(false);
                    Analytics.logEvent(this, "手电筒界面", "手电筒开关", "关");
                } else {
                    turnOn();
                    updateSwitch(true);
                    Analytics.logEvent(this, "手电筒界面", "手电筒开关", "开");
                }
                break;
            case R.id.btn_close:
                Analytics.logEvent(this, "手电筒界面", "X", "关");
                finish();
                break;
            case R.id.btn_sos:
                // The SOS button toggles only the blink loop, and the switch is shown as on while
                // it runs.
                if (sosRunning) {
                    stopSos();
                    updateSwitch(false);
                    Analytics.logEvent(this, "手电筒界面", "SOS", "关");
                } else {
                    startSos();
                    updateSwitch(true);
                    Analytics.logEvent(this, "手电筒界面", "SOS", "开");
                }
                break;
        }

    }

    /**
     * Changes only the switch image and its on/off labels, then broadcasts. Callers update lightOn
     * or sosRunning first so the broadcast carries the new state.
     */
    private void updateSwitch(boolean open) {

        if (open) {
            switchButton.setBackgroundResource(R.drawable.light_switch_on);
            switchTextOff.setVisibility(View.GONE);
            switchTextOn.setVisibility(View.VISIBLE);
        } else {
            switchButton.setBackgroundResource(R.drawable.light_switch_off);
            switchTextOff.setVisibility(View.VISIBLE);
            switchTextOn.setVisibility(View.GONE);
        }
        sendFlashBroadcast();
    }

    private boolean animationStarted;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // animationStarted makes the stars get scheduled only once per activity instance, since
        // focus can be gained many times.
        if (hasFocus && !animationStarted) {
            animationStarted = true;
            scheduleShootingStars();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void scheduleShootingStars() {
        // Delays the batch by 1000 ms after focus; exceptions thrown while building star views are
        // caught and printed.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                try {
                    addShootingStars();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void sendFlashBroadcast() {
        Intent intent = new Intent("com.popularapp.colorfilter.service.color");
        intent.putExtra("command", 12);
        // The data extra is true only when neither the steady light nor SOS is running. For
        // example, after turnOff it carries true, and after turnOn it carries false.
        boolean open = !lightOn && !sosRunning;
        intent.putExtra("data", open);
        intent.putExtra("from_activity", true);
        sendBroadcast(intent);
    }

    /**
     * Each of turnOn and turnOff changes the visuals, the hardware and lightOn together, so the
     * image and the flag move in step with the flash.
     */
    private void turnOn() {
        lightImage.setVisibility(View.VISIBLE);
        lightBody.setBackgroundResource(R.drawable.bg_light_body_on);
        FlashManager.getInstance().turnOn();
        lightOn = true;
    }

    private void turnOff() {
        lightImage.setVisibility(View.INVISIBLE);
        lightBody.setBackgroundResource(R.drawable.bg_light_body_off);
        FlashManager.getInstance().turnOff();
        lightOn = false;
    }


    private boolean sosRunning = false;
    private Thread sosThread;

    /**
     * 释放Camera
     */
    public void releaseCamera() {
        Log.d("Function", "releaseCamera");
        FlashManager.getInstance().release();
    }

    /**
     * Durations in ms for alternating steps: even indexes light the flash and odd indexes darken
     * it. All nine lit steps last 200 ms, and the dark gaps are 200, 200, 600, 600, 600, 600, 200,
     * 200 and 1400. One full cycle therefore takes 1800 + 4600 = 6400 ms before the index wraps to
     * 0.
     */
    private int[] sosPattern = new int[]{
            200,
            200,
            200,
            200,
            200,
            600,
            200,
            600,
            200,
            600,
            200,
            600,
            200,
            200,
            200,
            200,
            200,
            1400
    };
    /**
     * Advanced only by the SOS worker thread after each sleep and reset in startSos; the posted UI
     * runnable reads whatever value it holds when it runs.
     */
    int sosIndex = 0;


    private void startSos() {
        sosButton.setBackgroundTintList(ColorStateList.valueOf(0xFFD62A66));
        sosRunning = true;
        // Each restart begins at the first, lit step.
        sosIndex = 0;
        // Sleeping happens on a worker thread, while the view and flash changes are posted to the
        // UI thread. stopSos interrupts the thread's sleep, and a change posted before the stop is
        // dropped.
        sosThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (sosRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!sosRunning) {
                                    return;
                                }
                                // Parity picks the action: index 0 turns the flash on, index 1
                                // off, and so on up to index 17.
                                if (sosIndex % 2 == 0) {
                                    turnOn();
                                } else {
                                    turnOff();
                                }
                            }
                        });
                        // Sleeps for the duration of the step just posted; index 17's 1400 ms is
                        // the longest gap before the pattern repeats.
                        Thread.sleep(sosPattern[sosIndex]);
                        sosIndex++;
                        if (sosIndex == sosPattern.length) {
                            sosIndex = 0;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        sosThread.start();
    }

    private void stopSos() {
        sosButton.setBackgroundTintList(ColorStateList.valueOf(0xFF5F6166));
        sosRunning = false;
        // sosThread is assigned only in startSos, so this expects SOS to have been started; every
        // caller checks sosRunning first.
        sosThread.interrupt();
        // The final turnOff leaves the flash dark and lightOn false, whichever step the loop
        // stopped on.
        turnOff();
    }

    private Handler handler = new Handler();


    @Override
    protected void onDestroy() {
        // Switches off whichever mode is active and broadcasts the off state before the receiver
        // is unregistered and the camera released.
        if (sosRunning) {
            stopSos();
        } else {
            turnOff();
        }
        updateSwitch(false);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, hence the catch.
            if (finishReceiver != null) {
                unregisterReceiver(finishReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseCamera();
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (adManager != null) {
            adManager.a(this);
        }
        // Clearing each star's listener and cancelling its animator stops running property
        // animations on views of the destroyed activity.
        Iterator<ShootingStar> iterator = starItems.iterator();
        ShootingStar star;
        while (iterator.hasNext()) {
            star = iterator.next();
            if (star.view != null) {
                star.view.animate().setListener(null);
                star.view.animate().cancel();
            }
        }
        Log.e("page", "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Shows the off switch and turns the steady light off before the default back handling
        // finishes the activity.
        switchButton.setBackgroundResource(R.drawable.light_switch_off);
        turnOff();
        Analytics.logEvent(this, "手电筒界面", "return", "关");
        super.onBackPressed();
    }

    SurfaceHolder surfaceHolder;
    private ArrayList<ShootingStar> starItems = new ArrayList<ShootingStar>();
    /**
     * Closes the screen when the flash action arrives with data false; a missing extra also counts
     * as false.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.popularapp.colorfilter.service.OPEN_CLOSE_FLASH_ACTION")) {
                boolean open = intent.getBooleanExtra("data", false);
                if (!open) {
                    finish();
                }
            }
        }
    };


    private void addShootingStars() {
        // The n stars share a 4000 ms window, one slot each. For example, n = 5 gives 800 ms
        // slots, so star 2 starts at 1600 ms plus randomInt(800).
        int n = 4 + AppUtils.randomInt(2);
        int interval = 4000 / n;
        int width = getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < n; i++) {
            int time = interval * i + AppUtils.randomInt(interval);
            int type = AppUtils.randomInt(2);

            ImageView starView = new ImageView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            starView.setLayoutParams(layoutParams);
            // Stars sit across the right two thirds of the width, one horizontal slot per star.
            // With width 1080 and n = 5, width * 2 / 3 / n is 720 / 5 = 144, so star 2 lands at
            // 360 + 288 = 648 plus randomInt(144).
            layoutParams.leftMargin = width / 3 + width * 2 / 3 / n * i + AppUtils.randomInt(width * 2 / 3 / n);

            // Kept hidden until animateStar's delay elapses.
            starView.setVisibility(View.GONE);
            // setMargins writes the same left margin back and sets the top 80 dp above the layout,
            // so the star starts out of view.
            layoutParams.setMargins(layoutParams.leftMargin, -AppUtils.dpToPx(this, 80), 0, 0);
            if (type == 0) {
                starView.setImageResource(R.drawable.pic_shooting_star_left);
            } else {
                starView.setImageResource(R.drawable.pic_shooting_star_right);
            }
            openingLayout.addView(starView);
            ShootingStar star = new ShootingStar();
            star.view = starView;
            // Kept in starItems so onDestroy can cancel its animation.
            starItems.add(star);
            animateStar(starView, time);

        }
    }

    private void animateStar(final View imageView, long delayMillis) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                try {
                    // Travel distance is the screen width plus 100 dp. For 1080 px, if dpToPx
                    // returns 300, that gives 1380, so the star moves 1380 px left and (int)(1380
                    // / 1.26) = 1095 px down over 1000 ms.
                    int width = getResources().getDisplayMetrics().widthPixels + AppUtils.dpToPx(FlashActivity.this, 100);
                    imageView.setVisibility(View.VISIBLE);

                    // Starts fully transparent and fades in over 250 ms while the slide begins.
                    imageView.setAlpha(0);
                    imageView.animate().alpha(1.0f).setDuration(250).start();
                    imageView.animate().translationX(-width).translationY((int) (width / 1.26)).setDuration(1000).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delayMillis);
    }
}
