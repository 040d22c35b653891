/*
 * A LinearLayout that lets its RevealManager clip each child before the child is drawn. drawChild
 * saves the canvas, applies any circular clip for that child, draws it and restores the canvas, so
 * one child's clip never reaches its siblings. The manager is handed out through
 * getViewRevealManager.
 */
package com.elrobex.nightmode.bluelightfilter.myview.mdanim.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elrobex.nightmode.bluelightfilter.myview.mdanim.reveal.RevealManager;

public class RevealLinearLayout extends LinearLayout {
    private RevealManager revealManager = new RevealManager();

    public RevealLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Restoring in finally keeps save and restore balanced even if drawing the child throws.
        try {
            canvas.save();

            // The result is ignored; the child is drawn whether or not a clip was applied.
            revealManager.clipChild(canvas, child);

            return super.drawChild(canvas, child, drawingTime);
        } finally {
            canvas.restore();
        }
    }

    public RevealManager getViewRevealManager() {
        return this.revealManager;
    }
}
