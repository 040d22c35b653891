/*
 * Abstract flashlight contract: subclasses set status while opening, then turnOn and turnOff drive
 * the light until release.
 */
package com.elrobex.nightmode.bluelightfilter.e;

import android.view.SurfaceView;

/**
 * 抽象类
 */
public abstract class FlashController {

    protected FlashStatus status;
    public abstract void setPreviewView(SurfaceView view);
    public abstract boolean open();
    public abstract void release();

    public abstract boolean turnOn();
    public abstract boolean turnOff();

}
