/*
 * Torch backend on the legacy Camera API that keeps the LED lit with FLASH_MODE_TORCH.
 * setPreviewView must be called before open, because open both checks torch support and registers
 * a surface callback on that view. That callback attaches the camera preview when the surface is
 * created and starts it when the surface changes. turnOn and turnOff only switch the flash mode
 * between torch and off, and release removes the callback before freeing the camera. The class's
 * own SurfaceHolder.Callback methods act only when previewing is true and a camera is open.
 */
package com.elrobex.nightmode.bluelightfilter.e;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraTorch extends FlashController implements SurfaceHolder.Callback {

    private Camera camera = null;
    private SurfaceView previewView;
    private boolean torchSupported = false;
    private boolean previewing;
    /**
     * Holds the callback added in bindPreview so unbindPreview can remove that same object.
     */
    private SurfaceHolder.Callback previewCallback;

    private boolean openCamera() {
        if(camera == null) {
            // Starts at NOT_EXIST; only a confirmed torch mode sets OK and only a failing
            // Camera.open sets USING.
            status = FlashStatus.NOT_EXIST;
            try {
                // Camera.open() gives null without a back-facing camera. getParameters then throws
                // inside the inner try, which releases nothing and returns false with status
                // NOT_EXIST.
                camera = Camera.open();
                try {
                    Parameters p = camera.getParameters();
                    // list可能为null
                    if(p != null ) {
                        List<String> list = p.getSupportedFlashModes();
                        // Without torch support this releases the camera and returns before
                        // bindPreview, so no surface callback is registered.
                        if(list == null || !list.contains(Parameters.FLASH_MODE_TORCH)) {
                            releaseCamera();
                            return false;
                        }
                        torchSupported = true;
                        status = FlashStatus.OK;
                    }
                    // Runs after the support check, so the surface callback is registered only for
                    // a camera that passed it or returned no parameters.
                    bindPreview();
                }catch (Exception e) {
                    e.printStackTrace();
                    releaseCamera();
                    return false;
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
        // Stored for bindPreview; a view set after open has no effect until the camera is released
        // and opened again.
        this.previewView = view;
    }

    @Override
    public boolean open() {
        return openCamera();
    }

    /**
     * Enables FLASH_MODE_TORCH only if it is listed; failures are printed and the mode stays as it
     * was.
     */
    private void torchOn() {
        if(camera != null) {
            try {
                Parameters p = camera.getParameters();
                if(p != null) {
                    List<String> list = p.getSupportedFlashModes();
                    if(list != null && list.contains(Parameters.FLASH_MODE_TORCH)) {
                        p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void torchOff() {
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
            // Callback removal comes first, so the surface no longer asks this camera to start its
            // preview once it is released.
            unbindPreview();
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
        // Only switches the flash mode; returns true even when no camera is open or the mode could
        // not be set.
        torchOn();
        return true;
    }

    @Override
    public boolean turnOff() {
        torchOff();
        return true;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 可能不进行调用
        if(previewing && camera != null) {
            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 可能不进行调用
        if(previewing && camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 这里应该还在UI 线程
    }


    private void bindPreview() {
        // Does nothing without a preview view, leaving previewCallback null.
        if(previewView != null) {
            SurfaceHolder holder = previewView.getHolder();
            holder.addCallback(previewCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Guards against a surface event that arrives after the camera field has been
                    // cleared.
                    if(camera != null) {
                        try {
                            camera.startPreview();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        if(camera != null) {
                            camera.setPreviewDisplay(holder);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {}
            });
            // Camera preview needs push-buffer surfaces on older Android versions; newer versions
            // ignore this deprecated setting.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    private void unbindPreview() {
        if (previewView != null) {
            try {
                // Removes the exact callback instance stored by bindPreview; exceptions are
                // printed and the release continues.
                previewView.getHolder().removeCallback(previewCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
