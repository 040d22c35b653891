/*
 * Renders SwitchViewSur into a plain bitmap by running its RenderThread on the test thread with a
 * fake surface holder, one frame per call. Native graphics mode makes the drawing produce real
 * pixels, which are compared with the centre pixel of each moon drawable. The listener check
 * relies on a frame drawn at progress 100 calling onProgressDone.
 */
package com.elrobex.nightmode.bluelightfilter.myview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.elrobex.nightmode.bluelightfilter.AppTestRunner;
import com.elrobex.nightmode.bluelightfilter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/** The main screen's switch, one frame of its render loop at a time. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchViewSurTest {
    /**
     * The bitmap has the same 300 by 300 size the view is measured to, so frame pixels match view
     * coordinates.
     */
    private final Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
    private final SwitchViewSur view = new SwitchViewSur(RuntimeEnvironment.getApplication(), null);

    @Test
    public void halfScaleRingFillsCentredAndReportsItsEnd() {
        view.setScale(0.5f);
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.setProgress(50);
        drawOneFrame();
        // Half way, the blue moon covers the lower half of the gray one, both in the middle.
        assertEquals(centre(R.drawable.ic_moon_gray), frame.getPixel(160, 135));
        assertEquals(centre(R.drawable.ic_moon_blue), frame.getPixel(160, 165));

        // A one-element array lets the anonymous listener set a flag that the test can read
        // afterwards.
        final boolean[] done = new boolean[1];
        view.setListener(new SwitchViewSur.SwitchListener() {
            @Override
            public void onProgressDone() {
                done[0] = true;
            }

            @Override
            public void onSwitchDone() {
            }
        });
        view.setProgress(100);
        drawOneFrame();
        assertTrue(done[0]);
    }

    private void drawOneFrame() {
        // An array holder, because the anonymous holder has to reach the thread that is created
        // around it.
        final SwitchViewSur.RenderThread[] thread = new SwitchViewSur.RenderThread[1];
        thread[0] = view.new RenderThread(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Every frame is drawn on the test bitmap.
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Clearing running after the first post makes run() stop once that frame is out.
                thread[0].running = false;
            }
        });
        // Calls run() directly rather than start(), so the frame is drawn synchronously before the
        // asserts.
        thread[0].run();
    }

    private static int centre(int drawable) {
        Bitmap moon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        // The drawable's centre pixel serves as its reference colour.
        return moon.getPixel(moon.getWidth() / 2, moon.getHeight() / 2);
    }
}
