/*
 * Logs one event, starts FilterService with command 1 and finishes at once, acting as a
 * screen-less launcher for that service command.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.content.Intent;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.service.FilterService;
import com.elrobex.nightmode.bluelightfilter.utils.EventTracker;

public class TransparentActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_transparent;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {
        EventTracker.getInstance().sendEvent(this, "打开通知栏透明页面", "", "");
        Intent intent = new Intent(this, FilterService.class);
        intent.putExtra("command", 1);
        startService(intent);
        // Finishing inside initData keeps the activity from staying on screen.
        finish();
    }
}
