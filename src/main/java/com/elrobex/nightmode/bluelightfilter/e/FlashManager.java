/*
 * Lazily picks one flashlight controller, caches it and shares it through a process-wide
 * synchronized singleton. The first isSupported or turnOn tries the candidates in order and keeps
 * the first whose open succeeds. Later calls reuse that controller until release clears it, and
 * the next call after that searches again. turnOff never opens a controller, so it does nothing
 * before one exists.
 */
package com.elrobex.nightmode.bluelightfilter.e;

import android.view.SurfaceView;

/**
 * Single entry to the flashlight. Opens the first controller that works: camera torch, then camera
 * flash, then the hidden hardware service. release() closes it; the next call opens again.
 */
public class FlashManager {
    private static FlashManager instance;
    private FlashController controller;
    private SurfaceView surface;

    public static synchronized FlashManager getInstance() {
        if (instance == null) {
            instance = new FlashManager();
        }
        return instance;
    }

    /**
     * Must come before isSupported: the torch needs the preview surface when it opens.
     */
    public void setSurface(SurfaceView view) {
        surface = view;
    }

    /**
     * Returns null when all three candidates fail, and then every later call runs the whole search
     * again.
     */
    private FlashController open() {
        if (controller == null) {
            CameraTorch torch = new CameraTorch();
            // The surface is read only here, when the search runs, so a setSurface after a
            // controller is cached has no effect until release.
            torch.setPreviewView(surface);
            for (FlashController c : new FlashController[]{torch, new CameraFlash(), new HardwareFlash()}) {
                if (c.open()) {
                    controller = c;
                    break;
                }
                // A failed open may still hold the camera, which the next one needs.
                c.release();
            }
        }
        return controller;
    }

    public boolean isSupported() {
        return open() != null;
    }

    public void turnOn() {
        if (open() != null) {
            controller.turnOn();
        }
    }

    public void turnOff() {
        if (controller != null) {
            controller.turnOff();
        }
    }

    public void release() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }
}
