/*
 * Sizes its content to a set width-to-height ratio inside the space its parent offers. It also
 * turns touches into double-tap reports through a GestureDetector that calls the listener.
 */
package com.quatatro.nayan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps the width-to-height ratio given by setAspectRatio, within the space
 * offered, and reports a double tap to its listener.
 */
public class AspectFrameLayout extends FrameLayout {

    public interface Callback {
        void doubleTapped(boolean isDoubleTapped);
    }

    /**
     * Any value not above zero, such as this starting -1, leaves measuring to FrameLayout
     * unchanged.
     */
    private double aspectRatio = -1;
    private Callback listener;
    private final GestureDetector gestureDetector;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming every down lets the detector see the rest of the gesture, which
                // onDoubleTap needs.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.doubleTapped(true);
                return true;
            }
        });
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setAspectRatio(double aspectRatio) {
        // A layout pass is requested only when the ratio actually changes.
        if (aspectRatio != this.aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            if (width > 0 && height > 0) {
                // Shrinks whichever side is too long: with 1000 by 500 and ratio 16/9 the width
                // becomes 888, and with 400 by 800 the height becomes 225.
                if (width > height * aspectRatio) width = (int) (height * aspectRatio);
                else height = (int) (width / aspectRatio);
                // Padding is added back, and EXACTLY fixes these sizes, so FrameLayout measures
                // its children inside the fitted box.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
