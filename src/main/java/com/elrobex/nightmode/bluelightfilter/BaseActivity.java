/*
 * Common base for the app's activities. On create it registers with EventBus, applies the saved
 * language, and records its class name and locale codes. It then inflates the subclass layout and
 * calls initViews before initData. Subclasses supply getLayoutId, initViews and initData, and may
 * override onFirstResume, which runs once on the first onResume. Posting a Marker event finishes
 * every live instance that is not already finishing. Each onStart logs a page event named after
 * the concrete class.
 */
package com.elrobex.nightmode.bluelightfilter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elrobex.nightmode.bluelightfilter.d.Marker;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.utils.Analytics;
import com.elrobex.nightmode.bluelightfilter.utils.AppState;
import com.elrobex.nightmode.bluelightfilter.utils.LanguageUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
    protected String className;
    protected boolean isActive = true;
    /**
     * Cleared after the first onResume, so onFirstResume runs once per instance. A recreated
     * activity is a new instance and starts with true again.
     */
    public boolean needsFirstResumeInit = true;
    protected String languageCode = "";
    protected String countryCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The language is applied before setContentView, so the layout is inflated with the chosen
        // locale. -1 is passed as the fallback when no language_index is stored.
        LanguageUtils.setLanguage(this, Prefs.getInt(this,"language_index", -1));
        try {
            AppState.getInstance().lastAction=getClass().getSimpleName();
            className=getClass().getSimpleName();
            // Both codes are lower-cased; a locale en_US gives languageCode "en" and countryCode
            // "us".
            languageCode = getResources().getConfiguration().locale.getLanguage().toLowerCase();
            countryCode = getResources().getConfiguration().locale.getCountry().toLowerCase();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: the layout must exist before initViews looks up views, and initData runs
        // only after the views are set up.
        setContentView(getLayoutId());
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        // languageCode is read again on every resume, so it follows a locale change made while the
        // activity was paused.
        languageCode = getResources().getConfiguration().locale.getLanguage().toLowerCase();
        if (needsFirstResumeInit) {
            // onFirstResume runs before super.onResume.
            onFirstResume();
            needsFirstResumeInit = false;
        }
        super.onResume();
    }

    public void onFirstResume() {}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the register call in onCreate, so a destroyed activity no
        // longer receives Marker events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread. finish is skipped when the activity is already finishing, and any
     * exception is printed instead of thrown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public  void onEventMainThread(Marker marker) {
        try {
            if (!isFinishing()) {
                finish();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Both Exception and Error are caught, so an analytics failure never interrupts
            // onStart.
            Analytics.logEvent(BaseActivity.this, "page", getClass().getSimpleName(), "");
        }catch (Exception e) {
            e.printStackTrace();
        }catch (Error e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        }

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        }

        super.onConfigurationChanged(newConfig);
    }

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData();
}
