/*
 * Flash backend built on the legacy android.hardware.Camera API, using FLASH_MODE_ON rather than
 * torch mode. open finds a camera that supports FLASH_MODE_ON and records the outcome in status.
 * turnOn sets the flash mode and starts a background thread that restarts the preview and
 * autofocus every 50 ms, until turnOff clears the volatile previewing flag. release frees the
 * camera; after that, the flash calls do nothing until open runs again.
 */
package com.elrobex.nightmode.bluelightfilter.e;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.view.SurfaceView;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraFlash extends FlashController {

    private Camera camera = null;
    private boolean flashOnSupported = false;
    /**
     * Volatile because turnOff writes it on the caller's thread while the preview loop started by
     * turnOn reads it on its own thread.
     */
    private volatile boolean previewing = true;

    private boolean openCamera() {
        if(camera == null) {
            // Status starts at NOT_EXIST, so an early false return that is not caused by an
            // exception leaves it there.
            status = FlashStatus.NOT_EXIST;
            try {
                camera = Camera.open();
                // Camera.open() gives null when there is no back-facing camera. On API 9 and later
                // each camera index is then tried in turn, and the first that opens is kept.
                if(camera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    for(int i = 0, size = Camera.getNumberOfCameras(); i < size; i++) {
                        camera = Camera.open(i);
                        if(camera != null) break;
                    }
                }

                if(camera == null) {
                    status = FlashStatus.NOT_EXIST;
                    return false;
                }

                Parameters p = camera.getParameters();
                // p可能为null
                if(p != null) {
                    List<String> list = p.getSupportedFlashModes();
                    // list可能为null
                    if(list == null || !list.contains(Parameters.FLASH_MODE_ON)) {
                        releaseCamera();
                        return false;
                    }
                    flashOnSupported = true;
                    status = FlashStatus.OK;
                }
            }catch (RuntimeException e) {
                status = FlashStatus.USING;
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void setPreviewView(SurfaceView view) {
        // this is a dummy method
    }

    @Override
    public boolean open() {
        // Reset before every open. When a camera is already held, openCamera returns true without
        // rechecking, so the flag stays false.
        flashOnSupported = false;
        return openCamera();
    }

    /**
     * Sets FLASH_MODE_ON only when the parameters list it; otherwise, or on any exception, the
     * mode is left unchanged.
     */
    private void flashOn() {
        if(camera != null) {
            try {
                Parameters p = camera.getParameters();
                if(p != null) {
                    List<String> list = p.getSupportedFlashModes();
                    if(list != null && list.contains(Parameters.FLASH_MODE_ON)) {
                        p.setFlashMode(Parameters.FLASH_MODE_ON);
                        camera.setParameters(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void flashOff() {
        if(camera != null) {
            try {
                Parameters p = camera.getParameters();
                if(p != null) {
                    List<String> list = p.getSupportedFlashModes();
                    if(list != null && list.contains(Parameters.FLASH_MODE_OFF)) {
                        p.setFlashMode(Parameters.FLASH_MODE_OFF);
                        camera.setParameters(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void releaseCamera() {
        if(camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }

    @Override
    public void release() {
        releaseCamera();
    }

    @Override
    public boolean turnOn() {
        // Set before the thread starts so the new loop runs; each call starts another thread.
        previewing = true;
        flashOn();
        // keep restarting the preview on a background thread until turned off or failing
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Each pass restarts the preview and requests autofocus with no callback, then
                    // waits 50 ms. A null camera or any exception ends the loop and clears
                    // previewing.
                    while (previewing) {
                        camera.startPreview();
                        camera.autoFocus(null);
                        Thread.sleep(50);
                    }
                }catch (Exception e) {
                    previewing = false;
                    e.printStackTrace();
                }
            }
        }).start();

        return true;
    }

    @Override
    public boolean turnOff() {
        // Cleared first so the preview loop exits at its next check, and the flash mode is
        // switched off afterwards; the result is always true.
        previewing = false;
        flashOff();
        return true;
    }

}
