/*
 * Full-size overlay view that paints two stacked colours. Each setter stores its colour and calls
 * invalidate, so the next draw uses the new value.
 */
package com.elrobex.nightmode.bluelightfilter.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The overlay: fills itself with the filter colour, then lays the dim colour over it.
 */
public class FilterView extends View {
    private int filterColor;
    private int dimColor;

    public FilterView(Context context) {
        super(context);
    }

    public void setFilterColor(int color) {
        filterColor = color;
        invalidate();
    }

    public void setDimColor(int color) {
        dimColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: the dim colour is drawn second, so its alpha decides how much of the
        // filter colour shows through. Both colours start at 0, which is fully transparent.
        canvas.drawColor(filterColor);
        canvas.drawColor(dimColor);
    }
}
