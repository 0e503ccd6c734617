/*
 * Keeps a scale and an offset for a TextureView's content and applies them as its transform. A
 * ScaleGestureDetector changes the zoom, and a GestureDetector turns drags into pans and single
 * taps into clicks. After each change, applyTransform clamps both and applies them.
 */
package com.quatatro.nayan.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * A TextureView that a pinch zooms (1x to 4x) and a drag pans while zoomed. A single tap still
 * reaches its click listener.
 */
public class ZoomableTextureView extends TextureView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private float zoom = 1f, panX, panY;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies by this step's scale factor and clamps the result, so a pinch past 1x
                // or 4x stays at that limit.
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                applyTransform();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the old position minus the new one, so subtracting them
                // makes the picture follow the finger.
                panX -= distanceX;
                panY -= distanceY;
                applyTransform();
                return true;
            }
        });
    }

    private void applyTransform() {
        // Pans stay within the enlarged picture: at width 1000 and zoom 2, panX is held in
        // -1000..0, and at zoom 1 both offsets are forced to 0, so drags do nothing when unzoomed.
        float maxX = getWidth() * (zoom - 1), maxY = getHeight() * (zoom - 1);
        panX = Math.max(-maxX, Math.min(0, panX));
        panY = Math.max(-maxY, Math.min(0, panY));
        matrix.setScale(zoom, zoom);
        matrix.postTranslate(panX, panY);
        setTransform(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch is running, the gesture detector is skipped so the fingers do not also pan
        // or click.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }
}
