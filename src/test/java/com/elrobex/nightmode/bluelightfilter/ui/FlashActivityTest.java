/*
 * Exercises the flashlight screen against Robolectric's camera. Opening the screen turns the torch
 * on and broadcasts command 12 to the service. The switch button toggles the flash mode between
 * torch and off, and SOS blinks the flash from a background thread that posts each change to the
 * UI thread. The close button or a close broadcast finishes the screen. Camera.open hands every
 * caller the parameters kept for that camera id, so each test sets the supported flash modes first
 * and later reads the same Parameters object to see what the screen set. Timing-dependent checks
 * poll with a deadline while idling the main looper.
 */
package com.elrobex.nightmode.bluelightfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;
import com.elrobex.nightmode.bluelightfilter.e.CameraFlash;
import com.elrobex.nightmode.bluelightfilter.e.CameraTorch;
import com.elrobex.nightmode.bluelightfilter.e.FlashController;
import com.elrobex.nightmode.bluelightfilter.e.FlashManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The flashlight screen over Robolectric's camera, opened as FilterService.turnLed opens it.
 */
@RunWith(AppTestRunner.class)
public class FlashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The camera every open() gets: its parameters are kept per camera id and shared. */
    private Camera.Parameters camera(String... flashModes) {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // With no modes given, the camera reports no flash support, which
        // cameraWithoutFlashClosesAtOnce relies on.
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        // The camera is released so the screen's own open succeeds; the returned Parameters
        // remains the object shared with it.
        camera.release();
        return parameters;
    }

    private ActivityController<FlashActivity> open() {
        // setup() runs create, start and resume, so the torch is already on when a test reads the
        // camera.
        return Robolectric.buildActivity(FlashActivity.class,
                new Intent(app, FlashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
    }

    @Test
    public void openingTurnsTheTorchOn() {
        Camera.Parameters parameters = camera(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        ActivityController<FlashActivity> controller = open();
        FlashActivity activity = controller.get();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(R.drawable.light_switch_on,
                shadowOf(activity.findViewById(R.id.btn_light_switch).getBackground()).getCreatedFromResId());
        Intent broadcast = lastServiceBroadcast();
        // The report goes out on the action the service listens on: command 12, data false while
        // the light is on (true after switching off, as the next test shows), and from_activity
        // true.
        assertEquals(12, broadcast.getIntExtra("command", 0));
        assertFalse(broadcast.getBooleanExtra("data", true));
        assertTrue(broadcast.getBooleanExtra("from_activity", false));
        // The full teardown runs so the camera and wake lock are let go before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void buttonsSwitchSosAndClose() throws Exception {
        Camera.Parameters parameters = camera(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        ActivityController<FlashActivity> controller = open();
        FlashActivity activity = controller.get();
        View switchButton = activity.findViewById(R.id.btn_light_switch);
        switchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        assertEquals(R.drawable.light_switch_off, shadowOf(switchButton.getBackground()).getCreatedFromResId());
        // After switching off, the report flips data to true.
        assertTrue(lastServiceBroadcast().getBooleanExtra("data", false));
        switchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());

        // SOS blinks from its own thread through the UI thread: off after the first 200 ms, then on.
        activity.findViewById(R.id.btn_sos).performClick();
        waitForFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF);
        waitForFlashMode(parameters, Camera.Parameters.FLASH_MODE_TORCH);
        // A tap on the switch during SOS ends the blinking and leaves the flash off, with the off
        // icon.
        switchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        assertEquals(R.drawable.light_switch_off, shadowOf(switchButton.getBackground()).getCreatedFromResId());

        // Reads the camera held by the FlashManager singleton's controller, so its release can be
        // checked after destroy.
        Camera camera = ReflectionHelpers.getField(
                ReflectionHelpers.getField(FlashManager.getInstance(), "controller"), "camera");
        // The open screen holds a wake lock, and destroy must drop it together with the camera.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sosStopDropsPendingBlinkAndRestartRunsAlone() throws Exception {
        Camera.Parameters parameters = camera(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        ActivityController<FlashActivity> controller = open();
        View sos = controller.get().findViewById(R.id.btn_sos);
        sos.performClick();
        Thread.sleep(50); // the SOS thread has posted its first "on" and sleeps
        // The second tap stops SOS while its thread sleeps. Idling then runs any blink the thread
        // had already posted, and the flash must end up off rather than being turned back on by a
        // late post.
        sos.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());

        // A third tap starts SOS again. The stopped worker must exit so that only one thread stays
        // alive; the loop gives the old one up to 3 s.
        sos.performClick();
        long end = System.currentTimeMillis() + 3000;
        while (sosThreads() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, sosThreads());
        controller.pause().stop().destroy();
    }

    @Test
    public void cameraWithoutFlashClosesAtOnce() {
        // With no flash modes, the manager reports no support and the screen finishes during setup
        // without ever setting a flash mode.
        Camera.Parameters parameters = camera();
        ActivityController<FlashActivity> controller = open();
        assertFalse(FlashManager.getInstance().isSupported());
        assertTrue(controller.get().isFinishing());
        assertNull(parameters.getFlashMode());
        controller.pause().stop().destroy();
        // Either camera controller lets the camera go when it fails, and fails again when reopened.
        for (FlashController flash : new FlashController[]{new CameraTorch(), new CameraFlash()}) {
            assertFalse(flash.open());
            assertFalse(flash.open());
        }
    }

    @Test
    public void closeBroadcastFinishesScreen() {
        camera(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        ActivityController<FlashActivity> controller = open();
        // The data extra decides the result: true leaves the screen open, false finishes it.
        Intent close = new Intent("com.popularapp.colorfilter.service.OPEN_CLOSE_FLASH_ACTION");
        app.sendBroadcast(close.putExtra("data", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
        app.sendBroadcast(close.putExtra("data", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Counts live threads whose stack holds a frame from a nested or anonymous class of
     * FlashActivity. The break counts each thread at most once, and the SOS test takes its worker
     * to be one of these.
     */
    private static int sosThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().startsWith(FlashActivity.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Scans newest first, so the latest report to the service wins. It returns null if none was
     * sent, and the callers' getIntExtra would then throw a NullPointerException.
     */
    private Intent lastServiceBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ("com.popularapp.colorfilter.service.color".equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    /**
     * Polls for up to 5 s, idling the main looper every 10 ms so the SOS thread's posted changes
     * run. On timeout, the final assert fails and shows the last mode seen.
     */
    private static void waitForFlashMode(Camera.Parameters parameters, String mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!mode.equals(parameters.getFlashMode()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(mode, parameters.getFlashMode());
    }
}
