/*
 * Builds a list of SettingItem rows from preferences, shows them through SettingAdapter and acts
 * on taps. The list is rebuilt in every onResume and after each toggle, so what is shown follows
 * stored values rather than the old row objects. Taps are routed by each item's action id, which
 * is the string resource of its title, so loadSettingItems and onItemClick must use the same ids.
 * Leaving by the toolbar home button or the back key opens MainActivity tagged as coming from
 * system settings and finishes this screen.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.Prefs;
import com.elrobex.nightmode.bluelightfilter.c.RemoteConfig;
import com.elrobex.nightmode.bluelightfilter.model.SettingItem;
import com.elrobex.nightmode.bluelightfilter.myview.ThemedAlertDialog;
import com.elrobex.nightmode.bluelightfilter.service.FilterService;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;
import com.elrobex.nightmode.bluelightfilter.utils.FeedbackHelper;
import com.elrobex.nightmode.bluelightfilter.utils.LanguageUtils;

public class SystemSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Created once and handed to the adapter by reference; loadSettingItems clears and refills
	 * this same instance so the adapter sees the new rows.
	 */
	private java.util.ArrayList<SettingItem> settings = new java.util.ArrayList<SettingItem>();
	private boolean langChanged=false;
	private SettingAdapter adapter;
	private ListView listView;
	private Toolbar toolbar;

	@Override
	public int getLayoutId() {
		return R.layout.system_setting;
	}

	@Override
	public void initViews() {
		listView = (ListView) findViewById(R.id.setting_list);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	}

	@Override
	public void initData() {
		// Needs initViews to have run first, since listView is set there.
		adapter = new SettingAdapter(this,settings);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(getString(R.string.main_setting));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here picks up preference and language changes made while the screen was away,
		// for instance the language name shown as a row's detail.
		loadSettingItems();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// home is the toolbar's up arrow, enabled in initData.
				navigateToMain();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Used by both up and back, so either exit lands on MainActivity with FROM_SYSTEM_SETTING, and
	 * finish takes this screen off the back stack.
	 */
	private void navigateToMain(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.TAG_FROM, MainActivity.FROM_SYSTEM_SETTING);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			navigateToMain();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadSettingItems(){
        // Clearing first keeps repeated calls from adding duplicate rows.
        settings.clear();
        SettingItem item1 = new SettingItem();
        item1.setType(2);
        item1.setActionId(R.string.always_show_notif);
        item1.setTitle(getString(R.string.always_show_notif));
        // languageCode comes from the base class; for Korean the notification row takes a
        // different title string while keeping the same action id.
        if(TextUtils.equals(languageCode, "ko")){
            item1.setTitle(getString(R.string.setting_notif_bar));
        }
        item1.setIconRes(R.drawable.ic_notifications_pressed);
        // Defaults to true, so the switch shows as on when nothing has been stored yet.
        item1.setChecked(Prefs.getBoolean(this, "always_show_notif", true));

        settings.add(item1);
		
		SettingItem item5 = new SettingItem();
        item5.setType(0);
        item5.setActionId(R.string.feedback);
        item5.setTitle(getString(R.string.feedback));
        item5.setIconRes(R.drawable.ic_feedback_pressed);
        settings.add(item5);

        SettingItem item6 = new SettingItem();
        item6.setType(0);
        item6.setActionId(R.string.language_txt);
        item6.setTitle(getString(R.string.language_txt));
        item6.setIconRes(R.drawable.language_pressed);
        // The current language name becomes the row's detail text, which the adapter shows because
        // it is not empty.
        item6.setDetail(LanguageUtils.getLanguageName(this));
        settings.add(item6);

        SettingItem item8 = new SettingItem();
        item8.setType(0);
        item8.setActionId(R.string.privacy_policy);
        item8.setTitle(getString(R.string.privacy_policy));
        item8.setIconRes(R.drawable.icon_policy);
        settings.add(item8);

        // Redraws the list after the shared list has been refilled.
        adapter.notifyDataSetChanged();		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Guards against a position outside the rebuilt list.
		if(position<settings.size()){
            SettingItem item = settings.get(position);
            int actionStringId = item.getActionId();
            if(actionStringId==R.string.always_show_notif){
                //点击 quick switch
                EventTracker.getInstance().sendEvent(this,"点击quick switch","点击quick switch","");
                // isChecked keeps the value from before the tap; the new state is its negation,
                // used in the event label and in the dialog test below.
                boolean isChecked = item.isChecked();
                item.setChecked(!isChecked);
                Prefs.putBoolean(this,
                        "always_show_notif", item.isChecked());
                Log.e("--", item.isChecked() + " " + Prefs.getBoolean(this, "always_show_notif",true));
                // FilterService command 2 is sent only while filter_on is false (an unset value
                // counts as true): it keeps the notification or stops, as the switch now says.
                // When the filter is on, nothing is sent to the service here.
                if (!item.isChecked() && !Prefs.getBoolean(this, "filter_on", true)) {
                    Intent intent = new Intent(this,FilterService.class);
                    intent.putExtra("command", 2);
                    startService(intent);
                }
                if (item.isChecked() && !Prefs.getBoolean(this, "filter_on", true)) {
                    Intent intent = new Intent(this,FilterService.class);
                    intent.putExtra("command", 2);
                    startService(intent);
                }

                EventTracker.getInstance().sendEvent(this, className, "开关打开状态"+ !isChecked, "");
                // Rebuilds the rows from preferences, which now hold the toggled value.
                loadSettingItems();
                // Command 11 is broadcast after every toggle, whatever the filter state.
                Intent intent = new Intent("com.popularapp.colorfilter.service.color");
                intent.putExtra("command", 11);
                sendBroadcast(intent);

                // The tip appears only when the switch was on before the tap, on Android 7.1 or
                // later, and when remote config reports hiding the notification. Its OK button has
                // an empty listener.
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && RemoteConfig.isHideNotification(this)) {
                    ThemedAlertDialog.ThemedDialogBuilder builder = new ThemedAlertDialog.ThemedDialogBuilder(this);
                    builder.setTitle(R.string.tip_quick_switch_title);
                    builder.setMessage(R.string.tip_quick_switch_content);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });

                    builder.create().show();
                }
            } else if(actionStringId==R.string.feedback) {
                //点击feedback
                EventTracker.getInstance().sendEvent(this,"点击feedback","点击feedback","");
                FeedbackHelper.openFeedback(this);
                EventTracker.getInstance().sendEvent(this, className, "点击feedback", "");
            }else if(actionStringId==R.string.language_txt){
                //点击切换语言
                EventTracker.getInstance().sendEvent(this,"点击Languages","点击Languages","");
                // -1 stands for no stored language and is passed as the preselected index.
                int index = Prefs.getInt(this, "language_index", -1);
                try {
                    new ThemedAlertDialog.ThemedDialogBuilder(this)
                            .setSingleChoiceItems(LanguageUtils.languageNames, index, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the chosen position in LanguageUtils.languageNames.
                                    LanguageUtils.setLanguage(SystemSettingActivity.this, which);
                                    EventTracker.getInstance().sendEvent(SystemSettingActivity.this, className, "切换语言到"+LanguageUtils.getLanguageName(SystemSettingActivity.this), "");
                                    dialog.dismiss();
                                    // After a pick, command 11 is broadcast, this screen finishes
                                    // and MainActivity is opened tagged FROM_SYSTEM_SETTING. The
                                    // next screen is therefore created after setLanguage has run.
                                    Intent intent = new Intent("com.popularapp.colorfilter.service.color");
                                    intent.putExtra("command", 11);
                                    sendBroadcast(intent);
                                    langChanged = true;
                                    finish();
                                    Intent mainIntent = new Intent(SystemSettingActivity.this, MainActivity.class);
                                    mainIntent.putExtra(MainActivity.TAG_FROM, MainActivity.FROM_SYSTEM_SETTING);
                                    startActivity(mainIntent);
                                }
                            }).show();
                } catch (Exception e) {
                    // Failures while building or showing the dialog are only printed; the click
                    // event below is sent either way.
                    e.printStackTrace();
                }
                EventTracker.getInstance().sendEvent(this,className,"点击切换语言","");
            } else if (actionStringId == R.string.age_appropriate_ads){
                EventTracker.getInstance().sendEvent(this, className, "点击成人广告开关", "" + item.isChecked());
                item.setChecked(!item.isChecked());
                // show_age_ad stores the opposite of the row's new checked state.
                Prefs.putBoolean(this, "show_age_ad", !item.isChecked());
                loadSettingItems();
            } else if (actionStringId == R.string.privacy_policy) {
                EventTracker.getInstance().sendEvent(this, className, "点击隐私声明", "");
                com.zjsoft.baseadlib.a_2.a(this, getString(R.string.ad_privacy_policy), getResources().getColor(R.color.colorPrimary), "support@app.example\u200b");
            }
		}
	}

}
