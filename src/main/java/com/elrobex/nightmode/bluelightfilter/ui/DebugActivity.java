/*
 * Shows a two-entry debug list. One entry reflects and toggles the static AnalyticsIds.debugMode
 * flag, and the other opens the system screen for letting this app draw over other apps. The list
 * is rebuilt from scratch on every resume and after each toggle. Clicks are routed by the entry's
 * title text, so the titles in refreshSettings and onItemClick must stay identical.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.c.AnalyticsIds;
import com.elrobex.nightmode.bluelightfilter.model.SettingItem;

import java.util.ArrayList;

public class DebugActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private SettingAdapter adapter;
    /**
     * Backing list shared with the adapter; refreshSettings refills it in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();

    @Override
    public void initViews() {
        listView = findViewById(R.id.setting_list);

    }

    @Override
    public void initData() {
        adapter = new SettingAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSettings();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_debug;
    }

    private void refreshSettings() {
        // Needs the adapter already created by initData; clearing first keeps repeated resumes
        // from stacking duplicate entries.
        items.clear();

        SettingItem item = new SettingItem();
        item.setType(2);
        item.setTitle("DEBUG MODE");
        // The checked state is read from the static flag on each rebuild, so the row matches the
        // flag right after a toggle.
        item.setChecked(AnalyticsIds.debugMode);
        item.setVisible(true);
        items.add(item);

        item = new SettingItem();
        item.setType(0);
        item.setTitle("Overlay Setting");
        items.add(item);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        String title = items.get(position).getTitle();
        if ("DEBUG MODE".equals(title)) {
            AnalyticsIds.debugMode = !AnalyticsIds.debugMode;
            refreshSettings();
        } else if ("Overlay Setting".equals(title)) {
            // Caught because startActivity throws when no activity on the device handles the
            // overlay settings action.
            try {
                Intent intent = new Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION");
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes directly and then still returns the default key handling result.
            closeActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeActivity() {
        finish();
    }
}
