/*
 * Displays a full-screen animated guide image and closes when the user taps anywhere on the root
 * layout.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elrobex.nightmode.bluelightfilter.BaseActivity;
import com.elrobex.nightmode.bluelightfilter.R;

public class DrawPermissionGuideActivity extends BaseActivity {
    private LinearLayout rootLayout;
    private ImageView guideImage;

    @Override
    public int getLayoutId() {
        return R.layout.layout_draw_permission_guide;
    }

    @Override
    public void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.ly_root);
        guideImage = (ImageView) findViewById(R.id.iv_guide);
    }

    @Override
    public void initData() {
        rootLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        guideImage.setImageResource(R.drawable.bg_draw_permission);
        // The cast requires bg_draw_permission to be a frame animation drawable, otherwise it
        // throws ClassCastException; its frames only play once start is called.
        AnimationDrawable animationDrawable = (AnimationDrawable) guideImage
                .getDrawable();
        animationDrawable.start();
    }
}
