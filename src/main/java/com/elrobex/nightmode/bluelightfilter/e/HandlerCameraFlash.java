/*
 * Flash backend that fires a short pulse instead of a steady light. turnOn opens the camera if
 * needed, sets FLASH_MODE_ON, and starts the preview with an autofocus request. It then posts a
 * message that a main-thread handler handles 100 ms later by setting the flash mode back to off.
 * turnOff releases the camera outright, so the next turnOn opens it again and refreshes status.
 */
package com.elrobex.nightmode.bluelightfilter.e;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import java.util.List;

@SuppressWarnings("deprecation")
public class HandlerCameraFlash extends FlashController {

    private Camera camera = null;

    /**
     * Bound to the main looper, so flashOff runs on the main thread whichever thread called
     * turnOn. If turnOff released the camera first, the message finds it null and does nothing.
     */
    private Handler offHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(camera != null) {
                flashOff();
            }
        }
    };

    /**
     * Flash support is not checked here; status becomes OK as soon as the camera opens. Without a
     * back-facing camera, open() gives null and this fails with NOT_EXIST.
     */
    private boolean openCamera() {
        if(camera == null) {
            status = FlashStatus.NOT_EXIST;
            try {
                camera = Camera.open();
                if(camera == null) {
                    return false;
                }
                status = FlashStatus.OK;
            }catch (RuntimeException e) {
                // A RuntimeException from Camera.open, as when the camera is busy, is reported as
                // USING.
                status = FlashStatus.USING;
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void setPreviewView(SurfaceView view) {
        // this is a dummy method...
    }

    @Override
    public boolean open() {
        return openCamera();
    }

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
        // Fails with the status set by openCamera; a camera that is already open is reused without
        // checks.
        if(openCamera()) {
            flashOn();
            // Preview and autofocus errors are only printed, and the off message is still posted,
            // so the call returns true.
            try {
                camera.startPreview();
                camera.autoFocus(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every call posts its own message, so two calls within 100 ms schedule two off steps.
            offHandler.sendEmptyMessageDelayed(0, 100);
            return true;
        }
        return false;
    }


    @Override
    public boolean turnOff() {
        // Frees the camera rather than just switching the flash mode off.
        releaseCamera();
        return true;
    }

}
