/*
 * Clips a child view's drawing to a circle while a reveal is running on it. Parent layouts call
 * clipChild from drawChild for each child; the manager looks up that child's RevealState and, if
 * the state is active, clips the canvas to a circle centred at the child's position plus the
 * state's offsets. The radius is animated through circularRevealProperty, whose setter stores the
 * value and invalidates the view so the next draw clips with the new radius. The clip stays on the
 * canvas, so the caller must save and restore around it.
 */
package com.elrobex.nightmode.bluelightfilter.myview.mdanim.reveal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.Property;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class RevealManager {
    /**
     * One shared Property instance that an animator can drive to change a RevealState's radius.
     */
    public static final CircularRevealProperty circularRevealProperty = new CircularRevealProperty();

    /**
     * Reveal states keyed by child view; a child with no entry is drawn without any clip.
     */
    private Map<View, RevealState> viewStates = new HashMap<View, RevealState>();



    /**
     * Returns false when the child has no state or its state is inactive, and true once a circular
     * clip has been applied.
     */
    public boolean clipChild(Canvas canvas, View child) {
        RevealState revealState = viewStates.get(child);

        return revealState != null && revealState.clipCanvas(canvas, child);
    }


    public static final class RevealState {
        /**
         * Shared by every RevealState and set up once in the static block below.
         */
        private static final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Offsets are added to the child's x and y in its parent, so the circle centre is relative
         * to the child's top-left corner; a child at x=100 with offsetX=20 is clipped around
         * x=120.
         */
        int offsetX;
        int offsetY;
        float radius;

        View view;

        /**
         * clipCanvas clips only while this is true and the child passed in is this state's view.
         */
        boolean active;

        /**
         * The path is reset and rebuilt on every draw rather than allocated each frame, so it must
         * be set before the state becomes active.
         */
        Path clipPath;
        Region.Op clipOp;

        static {
            highlightPaint.setColor(Color.GREEN);
            highlightPaint.setStyle(Paint.Style.FILL);
            highlightPaint.setStrokeWidth(2);
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public float getRadius() {
            return radius;
        }

        public View getView() {
            return view;
        }

        /**
         * Reports true whenever this state owns the child and is active, even if building the path
         * or clipping threw and the canvas was left unclipped.
         */
        boolean clipCanvas(Canvas canvas, View child) {
            boolean clipped = false;
            if (child == view && active) {
                try {
                    clipPath.reset();
                    clipPath.addCircle(child.getX() + offsetX, child.getY() + offsetY, radius, Path.Direction.CW);
                    canvas.clipPath(clipPath, clipOp);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Makes the view recompute its outline on every radius change.
                        child.invalidateOutline();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clipped = true;
            }
            return clipped;
        }
    }




    private static final class CircularRevealProperty extends Property<RevealState, Float> {

        CircularRevealProperty() {
            // Exposes the radius as a Float named "supportCircularReveal".
            super(Float.class, "supportCircularReveal");
        }

        public void setRadius(RevealState object, Float radius) {
            object.setRadius(radius);
            // Invalidating makes the parent redraw the child, which runs clipChild again with the
            // new radius; the state's view must already be set.
            object.getView().invalidate();
        }

        public Float getRadius(RevealState object) {
            return object.getRadius();
        }

        @Override
        public Float get(RevealState object) {
            return getRadius(object);
        }

        @Override
        public void set(RevealState object, Float value) {
            setRadius(object, value);
        }
    }
}
