/*
 * Flash backend that calls the hidden setFlashlightEnabled method of the system hardware service
 * through reflection. open looks up the "hardware" binder through ServiceManager, wraps it with
 * IHardwareService.Stub.asInterface, and caches the service and the method. turnOn and turnOff
 * then invoke that method with true or false.
 */
package com.elrobex.nightmode.bluelightfilter.e;

import android.os.IBinder;
import android.view.SurfaceView;

import java.lang.reflect.Method;

/**
 * With hidden API
 */
@SuppressWarnings({"DiscouragedPrivateApi", "TryWithIdenticalCatches"})
public class HardwareFlash extends FlashController {

    private Object hardwareService = null;
    private Method setFlashlightMethod = null;

    @Override
    public void setPreviewView(SurfaceView view) {
        // this is a dummy method
    }

    @Override
    public boolean open() {
        boolean ret = false;
        try {
            // A missing class, method or service, whether from a null result or an exception,
            // leaves status NOT_EXIST and returns false.
            status = FlashStatus.NOT_EXIST;
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            if(serviceManagerClass == null) return false;
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);

            Object serviceBinder = getServiceMethod.invoke(null, "hardware");
            if(serviceBinder == null) return false;

            Class<?> serviceStubClass = Class.forName("android.os.IHardwareService$Stub");
            if(serviceStubClass == null) return false;
            Method asInterfaceMethod = serviceStubClass.getMethod("asInterface", IBinder.class);
            if(asInterfaceMethod == null) return false;

            hardwareService = asInterfaceMethod.invoke(null, (IBinder) serviceBinder);
            if(hardwareService == null) return false;

            Class<?> serviceClass = hardwareService.getClass();
            if(serviceClass == null) return false;
            setFlashlightMethod = serviceClass.getMethod("setFlashlightEnabled", Boolean.TYPE);
            if(setFlashlightMethod == null) return false;
            status = FlashStatus.OK;
            ret = true;
        }catch (Exception e) {
            status = FlashStatus.NOT_EXIST;
        }
        return ret;
    }

    @Override
    public void release() {
        // Clearing both fields makes later turnOn and turnOff calls do nothing and return true
        // until open succeeds again.
        hardwareService = null;
        setFlashlightMethod = null;
    }

    @SuppressWarnings({"TryWithIdenticalCatches", "UnusedReturnValue"})
    @Override
    public boolean turnOn() {
        // Without a successful open this skips the call and still returns true; false comes only
        // from a failed reflective invocation.
        if(setFlashlightMethod != null) {
            try {
                setFlashlightMethod.invoke(hardwareService, true);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"TryWithIdenticalCatches", "UnusedReturnValue"})
    @Override
    public boolean turnOff() {
        // Mirrors turnOn with false as the argument, returning false only when the invocation
        // throws.
        if(setFlashlightMethod != null) {
            try {
                setFlashlightMethod.invoke(hardwareService, false);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

}
